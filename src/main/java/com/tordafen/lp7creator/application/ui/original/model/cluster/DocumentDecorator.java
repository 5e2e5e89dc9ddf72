/*
 * Keeps a document's display fields and content as entries in the inherited property map under
 * "document.*" keys. A shared default icon is stored whenever no icon is given, so getIcon returns
 * non-null unless the map entry is later replaced by other code.
 */
package com.tordafen.lp7creator.application.ui.original.model.cluster;

import com.tordafen.lp7creator.application.ui.original.model.LP7DocumentDecorator;

import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;

final class DocumentDecorator extends PropertyDecorator implements LP7DocumentDecorator {

    public DocumentDecorator(final String identity, final String name, final String description,
                             final Icon icon, final String type, final Date lastModified, final int size,
                             final byte buffer[]) {
        super(identity);

        // properties for display
        setProperty("document.name", name);
        setProperty("document.description", description);
        // A null icon is swapped for the class-wide default here and again in setIcon, keeping
        // both paths consistent.
        setProperty("document.icon", (null == icon) ? DocumentDecorator.DEFAULT_ICON : icon);

        // type, last modification time, size, and contents of the document
        setProperty("document.type", type);
        setProperty("document.last.modified", lastModified);
        // The int size is stored boxed as a Long, so readers must cast the property to Long, not
        // Integer.
        setProperty("document.size", new Long(size));
        // The array reference itself is stored, so later writes into the caller's buffer show
        // through this property.
        setProperty("document.content", buffer);
    }

    public void setIcon(final Icon icon) {
        setProperty("document.icon", (null == icon) ? DocumentDecorator.DEFAULT_ICON : icon);
    }

    public Icon getIcon() {
        return (Icon) getProperty("document.icon");
    }

    /**
     * Loaded once, when the class initialises, from the classpath resource and shared by all
     * instances.
     */
    private static final ImageIcon DEFAULT_ICON = new ImageIcon(DocumentDecorator.class.getResource("/resources/images/exclamation.png"));
}
