/*
 * Marks key entries used for trust and adds nothing to the base contract.
 */
package com.tordafen.lp7creator.keystore.key;

public interface LP7TrustKey extends LP7Key {
}
