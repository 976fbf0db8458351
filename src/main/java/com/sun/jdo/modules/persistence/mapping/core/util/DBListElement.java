/*
 * Wraps a table, a column, a list of entries or a plain text as one item of a Swing list or combo
 * box, whose shown text comes from toString. convertArray builds such items from schema elements,
 * optionally after a plain text first item whose text also serves as the unmapped text of the
 * others. Equality and hashing rest on the shown text and on getFirstElement, so an item built
 * later for the same element matches the item already in a list.
 */
package com.sun.jdo.modules.persistence.mapping.core.util;

import java.util.Iterator;
import java.util.List;

import org.netbeans.modules.dbschema.ColumnElement;
import org.netbeans.modules.dbschema.TableElement;
import org.netbeans.modules.dbschema.util.NameUtil;

/**
 * An entry of a table or column list: a table, one column, several columns, or a plain text
 * such as "unmapped". Two entries are equal when they show the same text for the same first
 * element, so an entry made for a selection matches the entry of the list.
 */
public class DBListElement {

    /** The element: a TableElement, a ColumnElement, a List of entries, or null. */
    private final Object element;

    /** Whether the element is a column or a list of columns. */
    private final boolean isColumn;

    /** The text shown when there is no element. */
    private final String unmappedText;

    /**
     * Creates a plain text entry.
     * @param text the text shown
     */
    public DBListElement(String text) {
        // Element null and isColumn false: toString always shows the text, or "" when the text is
        // null.
        this(null, false, text);
    }

    /**
     * Creates a table entry.
     * @param element the table, or null for the unmapped text
     * @param unmappedText the text shown for null
     */
    public DBListElement(Object element, String unmappedText) {
        this(element, false, unmappedText);
    }

    /**
     * Creates an entry.
     * @param element a TableElement, a ColumnElement, a List of ColumnElement or other entries
     * (such as IconWrapper), or null
     * @param isColumn whether the element is a column or a list of columns; columns are shown
     * as "TABLE.COLUMN"
     * @param unmappedText the text shown for null or an empty list
     */
    public DBListElement(Object element, boolean isColumn, String unmappedText) {
        this.element = element;
        this.isColumn = isColumn;
        this.unmappedText = unmappedText;
    }

    /**
     * Makes one entry per element.
     * @param elements the tables or columns
     * @param firstEntryText the text of an extra first entry, null for none
     * @param isColumn whether the elements are columns
     * @return the entries
     */
    public static DBListElement[] convertArray(List elements, String firstEntryText,
                                               boolean isColumn) {
        // With a first entry text, every element moves down one slot: three columns and "unmapped"
        // give four entries, "unmapped" at 0 and the columns at 1 to 3.
        int offset = (firstEntryText != null) ? 1 : 0;
        DBListElement[] result = new DBListElement[elements.size() + offset];
        if (firstEntryText != null) {
            result[0] = new DBListElement(firstEntryText);
        }
        int i = offset;
        for (Iterator iterator = elements.iterator(); iterator.hasNext(); i++) {
            // firstEntryText also becomes each entry's unmapped text, shown if the element is
            // null; with no first entry it is null, and such an entry shows "".
            result[i] = new DBListElement(iterator.next(), isColumn, firstEntryText);
        }
        return result;
    }

    /**
     * Gets the element, or the first element of a list.
     * @return the element, or null for a plain text or an empty list
     */
    public Object getFirstElement() {
        if (element instanceof List) {
            List list = (List) element;
            // An empty list counts as no element, so it shows the unmapped text, as null does.
            return list.isEmpty() ? null : list.get(0);
        }
        return element;
    }

    /**
     * Gets the text shown: a table's name, a column as "TABLE.COLUMN", a list joined with ", ",
     * or the unmapped text.
     */
    public String toString() {
        // Also catches a list whose first item is null, which shows the unmapped text even if
        // later items are set.
        if (getFirstElement() == null) {
            return (unmappedText != null) ? unmappedText : ""; //NOI18N
        }
        if (!(element instanceof List)) {
            return getName(element);
        }
        StringBuffer text = new StringBuffer();
        for (Iterator iterator = ((List) element).iterator(); iterator.hasNext();) {
            text.append(getName(iterator.next()));
            if (iterator.hasNext()) {
                text.append(", "); //NOI18N
            }
        }
        return text.toString();
    }

    /** Gets the shown name of one element. */
    private String getName(Object anElement) {
        if (anElement instanceof ColumnElement) {
            ColumnElement column = (ColumnElement) anElement;
            // With isColumn the column's full name goes through NameUtil to give the
            // table-qualified form; otherwise only the column's own name is shown.
            return isColumn ? NameUtil.getRelativeMemberName(column.getName().getFullName())
                : column.getName().getName();
        }
        if (anElement instanceof TableElement) {
            return ((TableElement) anElement).getName().getName();
        }
        // Any other element, such as an entry inside a list, shows its own toString.
        return String.valueOf(anElement);
    }

    /** Entries are equal when they show the same text for the same first element. */
    public boolean equals(Object obj) {
        if (!(obj instanceof DBListElement)) {
            return false;
        }
        DBListElement other = (DBListElement) obj;
        Object first = getFirstElement();
        // Both tests are needed: a plain text entry "ORDERS" and an entry for a table named ORDERS
        // show the same text but differ, since one first element is null and the other is the
        // table.
        return toString().equals(other.toString())
            && ((first == null) ? (other.getFirstElement() == null)
                : first.equals(other.getFirstElement()));
    }

    /** @return the hash code of the shown text */
    public int hashCode() {
        // Equal entries always show the same text, so hashing the text keeps hashCode consistent
        // with equals.
        return toString().hashCode();
    }
}
