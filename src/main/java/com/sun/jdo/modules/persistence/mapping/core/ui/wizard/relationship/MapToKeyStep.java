package com.sun.jdo.modules.persistence.mapping.core.ui.wizard.relationship;

import com.sun.jdo.api.persistence.mapping.core.FieldHolderState;
import com.sun.jdo.api.persistence.mapping.core.PairState;
import com.sun.jdo.api.persistence.mapping.core.RelationshipState;
import com.sun.jdo.api.persistence.mapping.core.TableState;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.modules.persistence.mapping.core.util.DBListElement;
import com.sun.jdo.modules.persistence.mapping.core.util.Util;
import com.sun.jdo.spi.persistence.utility.ui.ComboBoxTableCellEditor;
import com.sun.jdo.spi.persistence.utility.ui.CustomListCellRenderer;
import com.sun.jdo.spi.persistence.utility.ui.CustomTableCellRenderer;
import com.sun.jdo.spi.persistence.utility.ui.IconWrapper;
import com.sun.jdo.spi.persistence.utility.ui.SwingUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.netbeans.modules.dbschema.ColumnElement;
import org.netbeans.modules.dbschema.TableElement;

/**
 * Base step for mapping a relationship field through pairs of key columns, one row per pair. Each
 * table edit is pushed straight into the FieldHolderState, and fireChange is called unless
 * listeners are disabled.
 */
public abstract class MapToKeyStep extends RelationshipMappingStep {

    /**
     * The panel type represents the local key for the current field
     * being mapped.
     */
    public static final int LOCAL_COLUMN = 0;

    /**
     * The panel type represents the foreign key for the current field
     * being mapped.
     */
    public static final int FOREIGN_COLUMN = 1;

    /** The root for the icons in this step. */
    private static final String ICON_ROOT =
        "/com/sun/jdo/modules/persistence/mapping/core/resources/" ; //NOI18N

    /** The column mapping table panel. */
    private RelationshipTablePanel tablePanel;

    /** The correct panel type of this panel. */
    private int panelType;

    /** Creates a new instance of MapToKeyStep */
    public MapToKeyStep(RelationshipMappingWizard wizard, int type) {
        super(wizard);
        // Kept so it can be passed to RelationshipTablePanel and tested in getColumnType.
        panelType = type;
    }

    /**
     * Gets the filename for our image.
     * @return Our image filename.
     */
    protected abstract String getImageName();

    /**
     * Gets the header for the local mapping table column.
     * @return The local mapping table column header.
     */
    protected abstract String getLocalHeader();

    /**
     * Gets the header for the foreign mapping table column.
     * @return The foreign mapping table column header.
     */
    protected abstract String getForeignHeader();

    /**
     * Retrieves a list of possible columns in the mapping table for the given
     * header.
     * @return The list of possible columns in the mapping table for the given
     * header.
     */
    protected abstract List getColumnsForHeader(String headerName);

    /**
     * Adds the <code>RelationshipTablePanel</code> to the given container and
     * sets its image.
     * @param containerPanel The panel to add the <code>RelationshipTablePanel</code>
     * to.
     */
    protected void addRelationshipTablePanel(JPanel containerPanel) {
        // Must run before getTablePanel, clearTable, updateCellEditors or
        // populateTableFromColumns, since tablePanel stays null until this method sets it.
        GridBagConstraints constraints = new GridBagConstraints();
        tablePanel = new RelationshipTablePanel(panelType, this);
        tablePanel.setImage(getIcon(getImageName()));

        // add the mapping panel
        constraints.gridx =  0;
        constraints.gridy = 0;
        // Equal non-zero weights with BOTH fill let the table panel take all of the container's
        // extra space in both directions.
        constraints.weightx = 100.0;
        constraints.weighty = 100.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        containerPanel.add(tablePanel, constraints);

        // resize the table columns
        SwingUtils.autosizeTable(tablePanel.getMappingTable());
    }

    /**
     * Gets the <code>RelationshipTablePanel</code> for this step.
     * @return Our <code>RelationshipTablePanel</code>.
     */
    protected RelationshipTablePanel getTablePanel() {
        return tablePanel;
    }

    /**
     * Retrieves an image for this step.
     * @param imageFile The file name of the image in this step's resource
     * directory.
     * return The corresponding <code>ImageIcon</code>
     */
    protected ImageIcon getIcon(String imageFile) {
        return new ImageIcon(getClass().getResource(ICON_ROOT + imageFile));
    }

    /**
     * Clears out the mapping table.
     */
    protected void clearTable() {
        tablePanel.clearTable();
    }

    /**
     * Sets the proper table editors for the mapping table
     */
    protected void updateCellEditors() {
        JTable table = getTablePanel().getMappingTable();
        // JTable.getColumn throws IllegalArgumentException when no column has this identifier, so
        // both headers must match the table's column identifiers.
        TableColumn column = table.getColumn(getLocalHeader());
        buildCellEditor(column);
        column = table.getColumn(getForeignHeader());
        buildCellEditor(column);
    }

    /**
     * Builds a <code>ComboBoxTableCellEditor</code> for the given column.
     * @param tableColumn The column to build the editor for.
     */
    private void buildCellEditor(TableColumn tableColumn) {
        tableColumn.setCellRenderer(new CustomTableCellRenderer());
        ComboBoxTableCellEditor editor =
            new ComboBoxTableCellEditor(new CustomListCellRenderer()) {
                // Choices are rebuilt every time the editor opens, from the header of the column
                // being edited. This way the list follows the current state and not the state when
                // the editor was built.
                public final Component getEditorComponent(JTable table,
                                                          Object value,
                                                          boolean isSelected,
                                                          int row,
                                                          int col) {
                    String columnName = table.getColumnName(col);
                    List elements = getColumnsForHeader(columnName);
                    Object [] values;
                    if (elements != null)
                        values =
                            DBListElement.convertArray(elements,
                               getMappingContext().getString("VALUE_column"),
                               true);
                    else
                        values = new DBListElement[0];

                    values = getChoicesForValue(values, value);
                    setItems(values);
                    return super.getEditorComponent(table, value, isSelected,
                        row, col);
                }
            };
        tableColumn.setCellEditor(editor);
    }

    /**
     * Retrieves the choices for the given value. If this is an
     * <code>IconWrapper</code>, this value is added to the actual choice
     * array.
     * @return The choice array for the given value.
     */
    private Object [] getChoicesForValue(Object [] originalChoices, Object value) {
        Object [] choices;
        // An IconWrapper marks a column name that was not found in the table state. It is put
        // first so the combo can still show the current value. For example, 3 column choices plus
        // the wrapper give 4 items, with the wrapper at index 0.
        if (value instanceof IconWrapper) {
            int length = originalChoices != null ? originalChoices.length : 0;
            choices = new Object [length + 1];
            choices[0] = value;
            System.arraycopy(originalChoices, 0, choices, 1, length);
        } else {
            choices = originalChoices;
        }
        return choices;
    }

    /**
     * Calculates the column type for all the key elements in this panel.
     * @return <code>1</code> if the panel type is <code>2</code>;
     * <code>0</code> otherwise.
     */
    private int getColumnType() {
        // Returns 1 only when panelType is 2, so LOCAL_COLUMN and FOREIGN_COLUMN panels both give
        // 0.
        return ((panelType == 2) ? 1 : 0);
    }

    /**
     * Retrieves the <code>ColumnElement</code> at the given row and
     * column of the given table model.
     * @return The <code>ColumnElement</code> at the given row and
     * column of the table model.
     */
    private ColumnElement getColumnElementAt(DefaultTableModel tableModel,
                                             int currentRow,
                                             int currentColumn) {
        Object value = tableModel.getValueAt(currentRow, currentColumn);
        // Blank cells and IconWrapper cells give null, and that null is handed on to the holder
        // state as the column.
        DBListElement listElement = (value instanceof DBListElement) ?
            (DBListElement)value : null;
        return (listElement != null) ?
            (ColumnElement)listElement.getFirstElement() : null;
    }

    /**
     * This method is called when new rows are inserted into the mapping
     * table.
     * @param evt The event describing the rows inserted.
     */
    public void processInsert(TableModelEvent evt) {
        FieldHolderState holderState = getHolderState();
        RelationshipElement field = getField();
        RelationshipState relationshipState = getRelationshipState();
        DefaultTableModel tableModel =
            (DefaultTableModel)evt.getSource();
        int columnType = getColumnType();
        int lastRow = evt.getLastRow();

        // The field mapping is marked as edited only for user actions. During populatePanel,
        // listeners are disabled and this is skipped, but the rows below are still written to the
        // holder state.
        if (!areListenersDisabled())
            holderState.editFieldMapping(field, relationshipState);

        for (int currentRow = evt.getFirstRow(); currentRow <= lastRow;
            ++currentRow) {
            ColumnElement local =
                getColumnElementAt(tableModel, currentRow,
                                   LOCAL_COLUMN);
            ColumnElement foreign =
                getColumnElementAt(tableModel, currentRow,
                                   FOREIGN_COLUMN);
            // Row indices match pair indices in the holder state. A row with no pair yet is
            // appended, and an existing one is overwritten in place.
            if (!holderState.hasPairAt(currentRow, field, columnType)) {
                holderState.addColumnPair(local, foreign, field,
                    columnType);
            } else {
                holderState.editColumnPair(currentRow, local, foreign,
                    field, columnType, relationshipState);
            }
        }
        if (!areListenersDisabled())
            fireChange();
    }

    /**
     * This method is called when items in the mapping table is updated.
     * @param evt The event describing the update.
     */
    public void processUpdate(TableModelEvent evt) {
        FieldHolderState holderState = getHolderState();
        RelationshipElement field = getField();
        RelationshipState relationshipState = getRelationshipState();
        DefaultTableModel tableModel =
            (DefaultTableModel)evt.getSource();
        int columnType = getColumnType();
        int lastRow = evt.getLastRow();

        for (int currentRow = evt.getFirstRow(); currentRow <= lastRow;
            ++currentRow) {
            ColumnElement local =
                getColumnElementAt(tableModel, currentRow, LOCAL_COLUMN);
            ColumnElement foreign =
                getColumnElementAt(tableModel, currentRow, FOREIGN_COLUMN);
            // Every row in the event range is rewritten, even if only one of its cells changed.
            holderState.editColumnPair(currentRow, local, foreign,
                field, columnType, relationshipState);
        }
        if (!areListenersDisabled())
            fireChange();
    }

    /**
     * This method is called when items from the mapping table have been
     * removed.
     * @param evt The event describing the removal.
     */
    public void processDelete(TableModelEvent evt) {
        FieldHolderState holderState = getHolderState();
        RelationshipElement field = getField();
        RelationshipState relationshipState = getRelationshipState();
        DefaultTableModel tableModel =
            (DefaultTableModel)evt.getSource();
        int columnType = getColumnType();
        int firstRow = evt.getFirstRow();

        // As in processInsert, the edit mark and the change notification happen only when
        // listeners are enabled. The pairs are removed either way.
        if (!areListenersDisabled())
            holderState.editFieldMapping(field, relationshipState);

        // remove from the last row backwards so indices stay valid
        for (int currentRow = evt.getLastRow(); currentRow >= firstRow;
            --currentRow)
            holderState.removeColumnPair(currentRow, field, columnType);
        if (!areListenersDisabled())
            fireChange();
    }

    /**
     * Creates a table cell value for the given column name.
     * @param columnName The name of the column to create a cell value
     * for.
     * @param tableState The <code>TableState</code> that might have the
     * column with the given name.
     */
    private Object getValueForColumn(String columnName,
                                     TableState tableState) {
        ColumnElement column = tableState.getColumn(columnName);
        // When the name is not in the table state, the cell shows the raw name with the illegal
        // icon rather than a column element.
        return (column != null) ?
            new DBListElement(column, true,
                getMappingContext().getString("VALUE_unmapped")) :
            new IconWrapper(columnName, Util.getIllegalIcon());
    }

    /**
     * Gets the local key columns of this relationship.
     * @return The local key columns of this relationship.
     */
    protected List getLocalColumns() {
        return getHolderState().getSortedAllColumns();
    }

    /**
     * Gets the join table columns for this relationship.
     * @return The join table columns for this relationship.
     */
    protected List getJoinColumns() {
        RelationshipState relationshipState = getRelationshipState();
        // Returns an empty list, never null, when there is no relationship state or the join table
        // cannot be resolved.
        TableElement joinTable = (relationshipState != null) ?
            getTable(relationshipState.getJoinTable()) : null;
        return (joinTable != null) ?
            FieldHolderState.getSortedAllColumns(joinTable) :
            new ArrayList();
    }

    /**
     * Gets the foreign key columns for this relationship.
     * @return The foreign key columns for this releationship.
     */
    protected List getForeignColumns() {
        FieldHolderState holder = getHolderState();
        String relatedClass = holder.getCurrentRelatedClass(getField());
        // Unlike the other column getters, this returns null when no related class is set.
        return (relatedClass != null) ?
            holder.getTableState(relatedClass).getSortedAllColumns() : null;
    }

    /**
     * Determines if we have a valid state to enable our next button.
     * @return <code>true</code> is we have a valid configuration in this page;
     * <code>false</code> otherwise.
     */
    public boolean isValid() {
        PairState pairState = getPairState();
        // The relationship state is checked first, so getPairState is not called on a missing
        // state here.
        return (getRelationshipState() != null) && pairState.hasCompleteRows() &&
            !pairState.hasInvalidPairs();
    }

    /**
     * Gets the <code>PairState</code> associated with our relationship.
     * @return The <code>PairState</code> of our relationship.
     */
    protected PairState getPairState() {
        RelationshipState state = getRelationshipState();
        // Returns null when there is no relationship state, so callers must check.
        return (state != null) ? state.getColumnPairState() : null;
    }

    /**
     * Populates the relationship column table with all the given column
     * pairs.
     * @param pairState The <code>PairState</code> that holds all the column
     * pairs.
     */
    protected void populateTableFromColumns(PairState pairState) {
        DefaultTableModel tableModel = tablePanel.getMappingTableModel();
        TableState tableState = pairState.getTableState();
        JTable mappingTable = tablePanel.getMappingTable();
        List columnPairs = pairState.getAllColumnPairs();
        for (Iterator iter = columnPairs.iterator(); iter.hasNext();) {
            String [] nextPair = (String [])iter.next();
            // Incomplete pairs are skipped, so table row indices may not line up with positions in
            // getAllColumnPairs.
            if (PairState.isCompletePair(nextPair)) {
                Object [] lRow = new Object [] {
                    getValueForColumn(nextPair[0], tableState),
                    getValueForColumn(nextPair[1], tableState) };
                tableModel.addRow(lRow);
            }
        }
        // Always leaves at least one row, blank if needed, so the user has something to edit.
        if ((columnPairs.size() == 0) || (tableModel.getRowCount() == 0)) {
            tablePanel.insertRow();
        }
        SwingUtils.autosizeTable(mappingTable);
        if (mappingTable.getRowCount() > 0) {
            SwingUtils.selectNearestRow(mappingTable, 0);
        }
    }

}
