/*
 * Stand-in replacement for the maker's utility library, which cannot be had: only the members
 * this project calls.
 */
package com.sun.jdo.spi.persistence.utility.ui;

import javax.swing.Icon;

/**
 * A list or table value shown as its text together with an icon, for example a column name that
 * no longer resolves, shown with the illegal icon.
 */
public class IconWrapper {

    /** The wrapped value. */
    private Object value;

    /** The icon shown with the value. */
    private Icon icon;

    /**
     * Creates a wrapper.
     * @param value the value whose text is shown
     * @param icon the icon shown beside it, may be null
     */
    public IconWrapper(Object value, Icon icon) {
        this.value = value;
        this.icon = icon;
    }

    /** @return the wrapped value */
    public Object getValue() {
        return value;
    }

    /** @return the icon, may be null */
    public Icon getIcon() {
        return icon;
    }

    /** @return the text of the value, "" for null */
    public String toString() {
        return (value != null) ? value.toString() : ""; //NOI18N
    }

    /** Two wrappers are equal when their values are. */
    public boolean equals(Object obj) {
        if (!(obj instanceof IconWrapper)) {
            return false;
        }
        Object other = ((IconWrapper) obj).value;
        return (value == null) ? (other == null) : value.equals(other);
    }

    /** @return the value's hash code */
    public int hashCode() {
        return (value != null) ? value.hashCode() : 0;
    }
}
