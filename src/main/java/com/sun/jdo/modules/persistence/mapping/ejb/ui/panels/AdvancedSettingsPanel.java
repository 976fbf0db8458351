/*
 * Builds and runs the advanced settings dialog of a bean: its schema, its secondary tables and its
 * consistency level. Every edit goes into workingState, a clone of the bean's ClassState that
 * ConsistencyLevelPanel shares, so closing the dialog without OK leaves the class state untouched.
 * Choosing a schema loads it into workingState and rebuilds the table lists; the add and remove
 * buttons move tables between the schema's other tables and the secondary tables. When OK in
 * showAsDialog finds the consistency settings complete, applySettings copies workingState's table
 * state and the level into the class state and, for version consistency, maps the version field.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.core.TableState;
import com.sun.jdo.api.persistence.mapping.ejb.EJBInfoHelper;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.api.persistence.model.mapping.MappingFieldElement;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;
import com.sun.jdo.modules.persistence.mapping.core.util.Util;
import com.sun.jdo.modules.persistence.mapping.ejb.util.SunOneUtilsCMP;
import com.sun.jdo.spi.persistence.utility.ui.SwingUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.netbeans.modules.dbschema.ColumnElement;
import org.netbeans.modules.dbschema.DBIdentifier;
import org.netbeans.modules.dbschema.SchemaElement;
import org.netbeans.modules.dbschema.TableElement;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Panel for the advanced settings of a bean in mapping mode: its schema, chosen among the
 * jar's schema files; its secondary tables, each joined to the primary table by the pairs of a
 * foreign key between the two; and its consistency level, with version consistency mapping the
 * bean's version field to the chosen column.<p>
 *
 * The panel edits a copy of the class state; only OK in {@link #showAsDialog} writes the
 * settings into the class state itself.
 */
public class AdvancedSettingsPanel extends JPanel {

    /** The strings of this panel. */
    private static final ResourceBundle bundle = NbBundle.getBundle(AdvancedSettingsPanel.class);

    /** The class state OK writes to. */
    private final ClassState classState;

    /** The copy of the class state this panel edits. */
    private final ClassState workingState;

    /** Loads the schema files. */
    private final EJBInfoHelper helper;

    /** The schema files offered. */
    private List schemaFiles;

    /** Whether the schema combo's listener is off, while its items are set. */
    private boolean schemaListenerDisabled;


    private JButton addButton;
    private ConsistencyLevelPanel consistencyPanel;
    private JButton removeButton;
    private JComboBox schemaComboBox;
    private JList secondaryList;
    private JList tablesList;

    /**
     * Creates the panel for a class state.
     * @param context the context the panel works in
     * @param helper finds the jar's schema files through its class loader
     * @param classState the bean's mapping, changed only by OK
     */
    public AdvancedSettingsPanel(MappingContext context, EJBInfoHelper helper,
                                 ClassState classState) {
        this.helper = helper;
        this.classState = classState;
        // Cloned before the consistency panel is built, so that panel also edits the copy and not
        // the class state.
        workingState = (ClassState) classState.clone();
        consistencyPanel = new ConsistencyLevelPanel(context, workingState);
        // The starting level is read from the class state's own table state.
        consistencyPanel.setConsistencyLevel(classState.getTableState().getConsistencyLevel());
        HelpCtx.setHelpIDString(this, context.getHelpID(this));
        // The form must exist before setSchemaFiles and loadTables, which fill its combo box and
        // lists.
        initComponents();
        // No schema files are known yet, so the combo box offers only the bean's current schema,
        // if any; a later setSchemaFiles call adds the jar's files.
        setSchemaFiles(null);
        loadTables();
    }

    /**
     * Builds the form: the schema, the schema's other tables and the secondary tables with the
     * buttons between them, and the consistency level.
     */
    private void initComponents() {
        JLabel schemaLabel = new JLabel();
        schemaComboBox = new JComboBox(new DefaultComboBoxModel());
        JLabel tablesLabel = new JLabel();
        tablesList = new JList();
        JLabel secondaryLabel = new JLabel();
        secondaryList = new JList();
        addButton = new JButton();
        removeButton = new JButton();
        // Two rows with a 5-pixel gap stack the add button above the remove button in the middle
        // column.
        JPanel buttonPanel = new JPanel(new GridLayout(2, 1, 0, 5));

        setLayout(new GridBagLayout());

        initLabel(schemaLabel, "schema", schemaComboBox); //NOI18N
        // Rows: 0 and 1 hold the schema label and combo box across all three columns, 2 the list
        // labels, 3 the lists with the buttons in column 1, and 4 the consistency panel.
        addCell(schemaLabel, 0, 0, 3, 0.0);
        schemaComboBox.setToolTipText(schemaLabel.getToolTipText());
        schemaComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                schemaComboBoxItemStateChanged(evt);
            }
        });
        addCell(schemaComboBox, 0, 1, 3, 0.0);

        initLabel(tablesLabel, "tables", tablesList); //NOI18N
        addCell(tablesLabel, 0, 2, 1, 0.0);
        initLabel(secondaryLabel, "secondary_tables", secondaryList); //NOI18N
        addCell(secondaryLabel, 2, 2, 1, 0.0);
        JScrollPane tablesScrollPane = new JScrollPane(tablesList);
        tablesScrollPane.setPreferredSize(new Dimension(180, 140));
        // The two lists get a weight of 0.5 each, so extra space is shared between them; the
        // secondary list copies this preferred size so both start equal.
        addCell(tablesScrollPane, 0, 3, 1, 0.5);

        // The mnemonic is the first non-blank character of its bundle string, which therefore must
        // have one.
        addButton.setMnemonic(bundle.getString("ASP_LBL_Mnemonic_add").trim().charAt(0)); //NOI18N
        addButton.setText(bundle.getString("ASP_LBL_add")); //NOI18N
        ActionListener buttonListener = new ActionListener() {
            // One listener serves both buttons; any source other than the add button is the remove
            // button.
            public void actionPerformed(ActionEvent evt) {
                if (evt.getSource() == addButton) {
                    addButtonActionPerformed();
                } else {
                    removeButtonActionPerformed();
                }
            }
        };
        addButton.addActionListener(buttonListener);
        buttonPanel.add(addButton);
        removeButton.setMnemonic(bundle.getString("ASP_LBL_Mnemonic_remove").trim().charAt(0)); //NOI18N
        removeButton.setText(bundle.getString("ASP_LBL_remove")); //NOI18N
        removeButton.addActionListener(buttonListener);
        buttonPanel.add(removeButton);
        addCell(buttonPanel, 1, 3, 1, 0.0);
        JScrollPane secondaryScrollPane = new JScrollPane(secondaryList);
        secondaryScrollPane.setPreferredSize(tablesScrollPane.getPreferredSize());
        addCell(secondaryScrollPane, 2, 3, 1, 0.5);
        addCell(consistencyPanel, 0, 4, 3, 0.0);

        getAccessibleContext().setAccessibleDescription(schemaLabel.getToolTipText());
    }

    /**
     * Sets a label's text, mnemonic and tooltip from the keys "ASP_LBL_" + key,
     * "ASP_LBL_Mnemonic_" + key and "ASP_TT_" + key.
     */
    private static void initLabel(JLabel label, String key, JComponent labelFor) {
        // trim drops leading blanks from the bundle string before its first character becomes the
        // mnemonic.
        label.setDisplayedMnemonic(bundle.getString("ASP_LBL_Mnemonic_" + key).trim().charAt(0)); //NOI18N
        label.setLabelFor(labelFor);
        label.setText(bundle.getString("ASP_LBL_" + key)); //NOI18N
        label.setToolTipText(bundle.getString("ASP_TT_" + key)); //NOI18N
    }

    /**
     * Adds a component to the form at a cell, spanning the given number of columns; a weight
     * above 0 lets it grow both ways, otherwise it fills its cell across.
     */
    private void addCell(Component component, int x, int y, int width, double weight) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.gridwidth = width;
        // The lists pass 0.5 and grow both ways; the labels, the combo box, the button panel and
        // the consistency panel pass 0.0 and only stretch across their cells.
        gridBagConstraints.fill = (weight > 0) ? GridBagConstraints.BOTH
            : GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = weight;
        gridBagConstraints.weighty = weight;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(component, gridBagConstraints);
    }

    /**
     * Sets the schema files the bean can be mapped to, such as "shop.dbschema"; the bean's own
     * schema is offered as well, and selected (none is selected for a bean without a schema).
     * @param schemaFiles the file names, null for none
     */
    public void setSchemaFiles(List schemaFiles) {
        this.schemaFiles = schemaFiles;
        List items = new ArrayList();
        // A null list is treated as empty.
        if (schemaFiles != null) {
            items.addAll(schemaFiles);
        }
        // Listed names carry a file extension while the state's schema name does not, so each item
        // is compared after removeSchemaFileNameExtension.
        String current = workingState.getTableState().getCurrentSchemaName();
        Object selected = current;
        for (Iterator i = items.iterator(); i.hasNext();) {
            Object item = i.next();
            // With "shop.dbschema" listed and current schema "shop", the item "shop.dbschema" is
            // selected; without a match the bare name "shop" stays selected. If several items
            // match, the last one wins.
            if (SunOneUtilsCMP.removeSchemaFileNameExtension(item.toString()).equals(current)) {
                selected = item;
            }
        }
        // A current schema missing from the files is put first so that it can still be shown and
        // selected; with no current schema nothing is added and no item is selected.
        if ((selected != null) && !items.contains(selected)) {
            items.add(0, selected);
        }
        // Replacing the items and selecting one fire item events; the flag makes the listener
        // ignore them, so filling the combo box never loads a schema.
        schemaListenerDisabled = true;
        SwingUtils.replaceItems((DefaultComboBoxModel) schemaComboBox.getModel(), items);
        schemaComboBox.setSelectedItem(selected);
        schemaListenerDisabled = false;
    }

    /**
     * Loads the chosen schema file into the edited state, which drops the tables of the old
     * schema; a file that cannot be loaded is reported and the old choice restored.
     */
    private void schemaComboBoxItemStateChanged(ItemEvent evt) {
        String current = workingState.getTableState().getCurrentSchemaName();
        // The extension is stripped so that the name compares with the state's schema name and can
        // be passed to SchemaElement.forName.
        String name = SunOneUtilsCMP.removeSchemaFileNameExtension(evt.getItem().toString());
        // Ignores events during setSchemaFiles, the deselection of the old item and a reselection
        // of the schema already loaded, so only selecting a different schema loads anything.
        if (schemaListenerDisabled || (evt.getStateChange() != ItemEvent.SELECTED)
                || name.equals(current)) {
            return;
        }
        // The schema is looked up through the helper's class loader, so only schemas that loader
        // can reach load here.
        SchemaElement schema = SchemaElement.forName(name, helper.getClassLoader());
        if (schema == null) {
            // On failure the combo box is rebuilt from the same files, which selects the unchanged
            // current schema again; workingState is not touched.
            notify("ASP_Err_schema_null", new Object[] {name}, NotifyDescriptor.ERROR_MESSAGE); //NOI18N
            setSchemaFiles(schemaFiles);
            return;
        }
        workingState.getTableState().setCurrentSchema(schema);
        // loadTables must follow so that the lists show the new schema's tables instead of stale
        // names.
        loadTables();
        // The consistency panel holds workingState too; its current level is set again now that
        // the state's schema has changed.
        consistencyPanel.setConsistencyLevel(consistencyPanel.getConsistencyLevel());
    }

    /**
     * Lists the secondary tables, and the schema's other tables apart from the primary table;
     * tables can be added only when there is a primary table.
     */
    private void loadTables() {
        TableState tableState = workingState.getTableState();
        // Names are compared as strings: the secondary list holds table names, and each schema
        // table is reduced to its name before the contains check.
        List secondary = tableState.getSortedSecondaryTables();
        List others = new ArrayList();
        SchemaElement schema = tableState.getCurrentSchema();
        // Without a schema no schema tables are listed; only the secondary tables still held in
        // the state are shown.
        TableElement[] tables = (schema != null) ? schema.getTables() : new TableElement[0];
        for (int i = 0; i < tables.length; i++) {
            String name = tables[i].getName().getName();
            // With tables ORDERS, ITEMS and NOTES, primary table ORDERS and secondary table ITEMS,
            // only NOTES is left in the left list.
            if (!secondary.contains(name) && !name.equals(tableState.getCurrentPrimaryTableName())) {
                others.add(name);
            }
        }
        // The left list is sorted here; the secondary list already comes sorted from
        // getSortedSecondaryTables.
        Collections.sort(others);
        tablesList.setListData(others.toArray());
        secondaryList.setListData(secondary.toArray());
        // A secondary table needs a primary table to join to, so adding stays disabled until there
        // is one.
        addButton.setEnabled(tableState.getCurrentPrimaryTable() != null);
    }

    /**
     * Adds the selected tables as secondary tables, each joined to the primary table by the
     * pairs of a foreign key between the two; a table without such a key is refused.
     */
    private void addButtonActionPerformed() {
        TableState tableState = workingState.getTableState();
        SchemaElement schema = tableState.getCurrentSchema();
        for (Iterator i = tablesList.getSelectedValuesList().iterator(); i.hasNext();) {
            String name = (String) i.next();
            // The join pairs are known only once the table is added, so it is added first and
            // removed again if it has none.
            tableState.addSecondaryTable(schema.getTable(DBIdentifier.create(name)));
            if (tableState.editSecondaryTable(name).getPairState().getColumnPairs().isEmpty()) {
                tableState.removeSecondaryTable(name);
                // The warning names the refused table and the primary table; the remaining
                // selected tables are still tried.
                notify("ASP_MSG_no_foreign_key", new Object[] {name, //NOI18N
                    tableState.getCurrentPrimaryTableName()}, NotifyDescriptor.WARNING_MESSAGE);
            }
        }
        // Rebuilt once after the loop, which moves the added tables from the left list to the
        // right one.
        loadTables();
    }

    /**
     * Removes the selected secondary tables.
     */
    private void removeButtonActionPerformed() {
        // Removed tables return to the left list when loadTables rebuilds it.
        for (Iterator i = secondaryList.getSelectedValuesList().iterator(); i.hasNext();) {
            workingState.getTableState().removeSecondaryTable((String) i.next());
        }
        loadTables();
    }

    /**
     * Shows a message of this panel's bundle.
     * @param key the key of the message, a MessageFormat pattern
     * @param arguments the arguments of the pattern
     * @param type the NotifyDescriptor message type
     */
    private static void notify(String key, Object[] arguments, int type) {
        // The bundle text is a MessageFormat pattern, so {0} and {1} take the arguments in order.
        String message = MessageFormat.format(bundle.getString(key), arguments);
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, type));
    }

    /**
     * Shows the panel in a modal dialog; OK closes it only when the consistency settings are
     * complete.
     * @param title the title of the dialog
     * @return <code>true</code> when OK wrote the settings into the class state,
     * <code>false</code> when the dialog was closed otherwise and changed nothing
     */
    public boolean showAsDialog(String title) {
        return Util.showCheckedDialog(this, title, new BooleanSupplier() {
            public boolean getAsBoolean() {
                // The && makes applySettings run only once the consistency contents are complete;
                // until then OK does nothing and the dialog stays open.
                return consistencyPanel.hasCompleteContents() && applySettings();
            }
        });
    }

    /**
     * Writes the edited tables and consistency level into the class state; with version
     * consistency the bean's version field is mapped to the chosen column.
     * @return true
     */
    private boolean applySettings() {
        // A clone is stored so that the class state does not share its table state with
        // workingState, which the panel edits.
        classState.setTableState((TableState) workingState.getTableState().clone());
        int level = consistencyPanel.getConsistencyLevel();
        // The level is set on the table state just stored, not on workingState.
        classState.getTableState().setConsistencyLevel(level);
        PersistenceFieldElement versionField = getVersionField();
        // The version field is mapped only for version consistency; other levels leave its mapping
        // as it was, and a bean with no flagged field maps nothing.
        if ((level == ConsistencyLevelPanel.VERSION_CONSISTENCY) && (versionField != null)) {
            // The cast requires the consistency panel's version column to be a ColumnElement.
            classState.getFieldHolderState().setCurrentMapping(versionField,
                (ColumnElement) consistencyPanel.getVersionColumn());
        }
        // Always true, so the dialog's check rests on hasCompleteContents alone.
        return true;
    }

    /**
     * Gets the bean's version field: the field whose mapping is flagged as the version, or
     * null.
     */
    private PersistenceFieldElement getVersionField() {
        // Reads the class state's mapping class, not workingState's, and stops at the first field
        // flagged as the version.
        for (Iterator i = classState.getMappingClassElement().getFields().iterator(); i.hasNext();) {
            MappingFieldElement field = (MappingFieldElement) i.next();
            if (field.isVersion()) {
                // The mapping field's name finds the matching persistence field, which is what
                // setCurrentMapping takes.
                return classState.getPersistenceClassElement().getField(field.getName());
            }
        }
        return null;
    }
}
