/*
 * Base class for decorators that keep every attribute in one string-keyed map next to a fixed
 * identity string.
 */
package com.tordafen.lp7creator.application.ui.original.model.cluster;

import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;

import java.util.HashMap;
import java.util.Map;

public abstract class PropertyDecorator implements LP7PropertyDecorator {

    public PropertyDecorator(final String identity) {
        this.identity = identity;
        this.properties = new HashMap();
    }

    public String getIdentity() {
        return this.identity;
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public Object getProperty(final String key) {
        return properties.get(key);
    }

    public void setProperty(final String key, final Object value) {
        properties.put(key, value);
    }

    /**
     * Returns the live map rather than a copy, so changes made through it alter this decorator.
     */
    public final Map getProperties() {
        return this.properties;
    }

    /**
     * Merges the given map into this one; matching keys are overwritten and other keys are kept.
     */
    public final void setProperties(final Map properties) {
        this.properties.putAll(properties);
    }

    String identity;
    Map properties;
    public static final long serialVersionUID = -224410676370183060L;
}
