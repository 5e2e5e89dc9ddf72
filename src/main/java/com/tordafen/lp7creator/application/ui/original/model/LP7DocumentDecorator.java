package com.tordafen.lp7creator.application.ui.original.model;

/**
 * Root Tree Node (X.LP7)
 * <ul>
 * <li> Icon
 * <li> Key Properties:
 * <li> ID
 * <li> Content Type
 * <li> File Location
 * <li> Expiry
 * </ul>
 *
 */
public interface LP7DocumentDecorator extends LP7PropertyDecorator {
}
