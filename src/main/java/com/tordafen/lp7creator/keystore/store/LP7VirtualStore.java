package com.tordafen.lp7creator.keystore.store;

/**
 * A virtual store referes to a container that holds virtual keys. This does not
 * imply that the container is stored locally (which would be determined by its
 * implementation). For example, a "remote" virtual store would be stored in a remote
 * location, as opposed to storing it in the local filesystem.
 * 
 */
public interface LP7VirtualStore extends LP7Store {
	
}
