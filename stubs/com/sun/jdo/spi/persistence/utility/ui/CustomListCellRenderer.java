/*
 * Stand-in replacement for the maker's utility library, which cannot be had: only the members
 * this project calls.
 */
package com.sun.jdo.spi.persistence.utility.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List renderer that shows an {@link IconWrapper}'s text with its icon and any other value as
 * text.
 */
public class CustomListCellRenderer extends DefaultListCellRenderer {

    /** Renders the value, adding the icon of an IconWrapper. */
    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon((value instanceof IconWrapper) ? ((IconWrapper) value).getIcon() : null);
        setText((value != null) ? value.toString() : ""); //NOI18N
        return this;
    }
}
