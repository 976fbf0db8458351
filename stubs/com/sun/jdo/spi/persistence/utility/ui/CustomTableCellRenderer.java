/*
 * Stand-in replacement for the maker's utility library, which cannot be had: only the members
 * this project calls.
 */
package com.sun.jdo.spi.persistence.utility.ui;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table renderer that shows an {@link IconWrapper}'s text with its icon and any other value as
 * text.
 */
public class CustomTableCellRenderer extends DefaultTableCellRenderer {

    /** Sets the text of the value, and the icon of an IconWrapper. */
    protected void setValue(Object value) {
        setIcon((value instanceof IconWrapper) ? ((IconWrapper) value).getIcon() : null);
        setText((value != null) ? value.toString() : ""); //NOI18N
    }
}
