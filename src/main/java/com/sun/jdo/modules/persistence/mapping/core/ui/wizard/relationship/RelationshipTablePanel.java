/*
 * Shows and edits the key column pairs of one MapToKeyStep as a two-column Swing table and
 * forwards every row change to that step. The model's columns are the step's local header, then
 * its foreign header. The add button appends a placeholder row and the remove button deletes the
 * selected rows; each resulting model event reaches tableChanged, which routes it to
 * processInsert, processDelete or processUpdate. clearTable resets the rows through a header
 * change, which tableChanged ignores, so clearing never reaches the step. The remove button is
 * enabled only while the table has a selection.
 */
package com.sun.jdo.modules.persistence.mapping.core.ui.wizard.relationship;

import com.sun.jdo.modules.persistence.mapping.core.util.DBListElement;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;
import com.sun.jdo.spi.persistence.utility.ui.SwingUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * The table of key column pairs of a <code>MapToKeyStep</code>, one pair per row, with the
 * step's image and buttons that add and remove rows. Every row inserted, updated or deleted
 * reaches the step's <code>processInsert</code>, <code>processUpdate</code> or
 * <code>processDelete</code>.
 */
public class RelationshipTablePanel extends JPanel
    implements TableModelListener, ListSelectionListener, ActionListener {

    /** The step the pairs belong to. */
    private final MapToKeyStep step;

    /** Shows the step's image. */
    private JLabel imageLabel;

    /** The table of pairs. */
    private JTable mappingTable;

    /** The pairs: the step's local column, then its foreign column. */
    private DefaultTableModel mappingTableModel;

    /** Adds a blank row. */
    private JButton addButton;

    /** Removes the selected rows. */
    private JButton removeButton;

    /**
     * Creates the panel.
     * @param type the step's panel type; the panel looks the same for every type
     * @param step the step whose headers name the columns and which hears of every edit
     */
    public RelationshipTablePanel(int type, MapToKeyStep step) {
        this.step = step;
        initComponents();
    }

    /** Builds the form. */
    private void initComponents() {
        MappingContext context = step.getMappingContext();
        imageLabel = new JLabel();
        mappingTableModel = new DefaultTableModel(
            new Object[] {step.getLocalHeader(), step.getForeignHeader()}, 0);
        mappingTable = new JTable(mappingTableModel);
        addButton = new JButton(context.getString("BTN_AddPair"));
        removeButton = new JButton(context.getString("BTN_RemovePair"));

        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // The image sits in column 0 and spans both rows, beside the table in row 0 and the
        // buttons in row 1.
        constraints.gridheight = 2;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.insets = new Insets(0, 0, 0, 10);
        add(imageLabel, constraints);

        // A preferred viewport of 400 by 120 pixels; the scroll pane's BOTH fill and weights of
        // 1.0 let it grow past that.
        mappingTable.setPreferredScrollableViewportSize(new Dimension(400, 120));
        mappingTable.getSelectionModel().addListSelectionListener(this);
        // Column dragging is off, so the view always shows the local column, then the foreign
        // column, in the order of the model's columns.
        mappingTable.getTableHeader().setReorderingAllowed(false);
        mappingTableModel.addTableModelListener(this);
        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        add(new JScrollPane(mappingTable), constraints);

        // The mnemonic is the first character of its bundle string, so that string must not be
        // empty.
        addButton.setMnemonic(context.getString("BTN_AddPair_Mnemonic").charAt(0));
        addButton.addActionListener(this);
        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(5, 0, 0, 5);
        add(addButton, constraints);

        removeButton.setMnemonic(context.getString("BTN_RemovePair_Mnemonic").charAt(0));
        removeButton.addActionListener(this);
        constraints = new GridBagConstraints();
        constraints.gridx = 2;
        constraints.gridy = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        add(removeButton, constraints);
        // No row is selected yet, so this starts the remove button disabled.
        setButtonStates();
    }

    /** @param icon the step's image */
    public void setImage(Icon icon) {
        imageLabel.setIcon(icon);
    }

    /** @return the table of pairs */
    public JTable getMappingTable() {
        return mappingTable;
    }

    /** @return the model of the table of pairs */
    public DefaultTableModel getMappingTableModel() {
        return mappingTableModel;
    }

    /** Adds a row whose columns are still to be chosen, and selects it. */
    public void insertRow() {
        String text = step.getMappingContext().getString("VALUE_column");
        // Both cells get plain text entries, whose first element is null, until the user picks
        // columns. addRow fires an INSERT event, so processInsert sees the new row before it is
        // selected.
        mappingTableModel.addRow(new Object[] {new DBListElement(text),
            new DBListElement(text)});
        // Selects the new last row: with two rows already present, the new one has index 2.
        SwingUtils.selectNearestRow(mappingTable, mappingTableModel.getRowCount() - 1);
    }

    /**
     * Removes all rows without telling the step, which keeps its pairs, and takes the column
     * headers from the step again.
     */
    public void clearTable() {
        // An editor left open would write into a row that setDataVector removes, so its edit is
        // cancelled first.
        stopEditing();
        // setDataVector fires a structure change whose first row is HEADER_ROW, which tableChanged
        // drops, so the step hears nothing. The headers are read from the step again so that they
        // follow any change there.
        mappingTableModel.setDataVector(new Object[0][],
            new Object[] {step.getLocalHeader(), step.getForeignHeader()});
    }

    /** Enables the remove button while rows are selected. */
    public void setButtonStates() {
        removeButton.setEnabled(mappingTable.getSelectedRowCount() > 0);
    }

    /** Drops an edit in progress, whose row may go away. */
    private void stopEditing() {
        if (mappingTable.isEditing())
            mappingTable.getCellEditor().cancelCellEditing();
    }

    /**
     * Hands row changes on to the step; a change of the headers is not one.
     * @param evt the change
     */
    public void tableChanged(TableModelEvent evt) {
        // Header and structure changes carry HEADER_ROW as their first row; they are not row edits
        // and would otherwise be handed to processUpdate.
        if (evt.getFirstRow() == TableModelEvent.HEADER_ROW)
            return;
        switch (evt.getType()) {
            case TableModelEvent.INSERT:
                step.processInsert(evt);
                break;
            case TableModelEvent.DELETE:
                step.processDelete(evt);
                break;
            // UPDATE is the only other type a TableModelEvent has, so cell edits arrive here.
            default:
                step.processUpdate(evt);
        }
    }

    /** @param evt a change of the selected rows */
    public void valueChanged(ListSelectionEvent evt) {
        setButtonStates();
    }

    /** @param evt a press of the add or remove button */
    public void actionPerformed(ActionEvent evt) {
        // Any source other than the add button is taken as the remove button, the only other
        // button this panel listens to.
        if (evt.getSource() == addButton) {
            insertRow();
            return;
        }
        // An open editor is cancelled so that it cannot write into a row that is about to be
        // removed or shifted.
        stopEditing();
        int[] rows = mappingTable.getSelectedRows();
        // Rows go from the highest index down, so earlier indices stay valid. For selected rows 1
        // and 3, row 3 goes first; removing row 1 first would move row 3 to index 2. Each removal
        // fires its own DELETE event to processDelete.
        for (int i = rows.length - 1; i >= 0; i--)
            mappingTableModel.removeRow(rows[i]);
        // Moves the selection near the first removed position; with no rows selected nothing was
        // removed and the selection is left alone.
        if (rows.length > 0)
            SwingUtils.selectNearestRow(mappingTable, rows[0]);
    }
}
