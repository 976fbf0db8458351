/*
 * Stand-in replacement for the maker's utility library, which cannot be had: only the members
 * this project calls.
 */
package com.sun.jdo.spi.persistence.utility.ui;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Small Swing helpers.
 */
public class SwingUtils {

    /** Extra pixels given to each column beyond its widest content. */
    private static final int COLUMN_MARGIN = 10;

    private SwingUtils() {
    }

    /**
     * Replaces all items of a combo box model.
     * @param model the model
     * @param items the new items, null for none
     */
    public static void replaceItems(DefaultComboBoxModel model, List items) {
        model.removeAllElements();
        if (items != null) {
            for (Iterator iterator = items.iterator(); iterator.hasNext();) {
                model.addElement(iterator.next());
            }
        }
    }

    /**
     * Sizes the columns to their header and content, and the rows to the tallest cell.
     * @param table the table
     */
    public static void autosizeTable(JTable table) {
        autosizeTableColumnWidths(table);
        int height = table.getRowHeight();
        for (int row = 0; row < table.getRowCount(); row++) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                height = Math.max(height, getCellComponent(table, row, column).getPreferredSize().height);
            }
        }
        table.setRowHeight(height);
    }

    /**
     * Sets each column's preferred width to its widest header or cell.
     * @param table the table
     */
    public static void autosizeTableColumnWidths(JTable table) {
        JTableHeader header = table.getTableHeader();
        for (int column = 0; column < table.getColumnCount(); column++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(column);
            int width = 0;
            TableCellRenderer renderer = tableColumn.getHeaderRenderer();
            if ((renderer == null) && (header != null)) {
                renderer = header.getDefaultRenderer();
            }
            if (renderer != null) {
                width = renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(),
                    false, false, -1, column).getPreferredSize().width;
            }
            for (int row = 0; row < table.getRowCount(); row++) {
                width = Math.max(width, getCellComponent(table, row, column).getPreferredSize().width);
            }
            tableColumn.setPreferredWidth(width + COLUMN_MARGIN);
        }
    }

    /**
     * Selects the given row, or the last one when the index is past the end. Nothing happens in
     * a table without rows.
     * @param table the table
     * @param index the wanted row
     */
    public static void selectNearestRow(JTable table, int index) {
        int count = table.getRowCount();
        if (count > 0) {
            int row = Math.max(0, Math.min(index, count - 1));
            table.setRowSelectionInterval(row, row);
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        }
    }

    /**
     * Keeps the combo box popup lightweight, so it shows above other Swing components.
     * @param comboBox the combo box
     */
    public static void makeLightWeight(JComboBox comboBox) {
        comboBox.setLightWeightPopupEnabled(true);
    }

    /** Returns the renderer component of one cell. */
    private static Component getCellComponent(JTable table, int row, int column) {
        return table.prepareRenderer(table.getCellRenderer(row, column), row, column);
    }
}
