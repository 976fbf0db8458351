/*
 * Stand-in replacement for the maker's utility library, which cannot be had: only the members
 * this project calls.
 */
package com.sun.jdo.spi.persistence.utility.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor that edits a cell through a combo box. Picking an item ends the edit, and
 * the picked item is the editor's value. Subclasses fill the combo box for each edit by
 * overriding {@link #getEditorComponent} and calling it on super at the end.
 */
public class ComboBoxTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    /** The combo box doing the editing. */
    private final JComboBox comboBox;

    /** The cell value the current edit started from. */
    private Object initialValue;

    /** True while the combo box is filled, so its events do not end the edit. */
    private boolean loading = false;

    /**
     * Creates an editor with an empty combo box.
     * @param renderer the combo box renderer, may be null
     */
    public ComboBoxTableCellEditor(ListCellRenderer renderer) {
        this(null, renderer);
    }

    /**
     * Creates an editor with the given initial items.
     * @param items the items, may be null
     * @param renderer the combo box renderer, may be null
     */
    public ComboBoxTableCellEditor(Object[] items, ListCellRenderer renderer) {
        comboBox = new JComboBox(new DefaultComboBoxModel());
        comboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE); //NOI18N
        SwingUtils.makeLightWeight(comboBox);
        if (renderer != null) {
            comboBox.setRenderer(renderer);
        }
        setItems(items);
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (!loading) {
                    stopCellEditing();
                }
            }
        });
    }

    /** @return the combo box doing the editing */
    public JComboBox getComboBox() {
        return comboBox;
    }

    /**
     * Replaces the combo box items.
     * @param items the new items, null for none
     */
    public void setItems(Object[] items) {
        boolean wasLoading = loading;
        loading = true;
        try {
            comboBox.removeAllItems();
            for (int i = 0; (items != null) && (i < items.length); i++) {
                comboBox.addItem(items[i]);
            }
        } finally {
            loading = wasLoading;
        }
    }

    /** @return the cell value the current edit started from */
    public Object getInitialValue() {
        return initialValue;
    }

    /** @return the item chosen in the combo box */
    public Object getCellEditorValue() {
        return comboBox.getSelectedItem();
    }

    /** Records the initial value, then lets {@link #getEditorComponent} set up the combo box. */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                 int row, int column) {
        initialValue = value;
        loading = true;
        try {
            return getEditorComponent(table, value, isSelected, row, column);
        } finally {
            loading = false;
        }
    }

    /**
     * Hook for subclasses, which fill the combo box and then call this on super.
     * @param value the item to select; one not in the combo box selects nothing new
     * @return the combo box
     */
    public Component getEditorComponent(JTable table, Object value, boolean isSelected,
                                        int row, int column) {
        comboBox.setSelectedItem(value);
        return comboBox;
    }
}
