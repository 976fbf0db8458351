/*
 * Swing panel that edits how the persistent fields of entity beans map onto a primary table and
 * its columns, one bean at a time. ClassState objects are cached per bean name in classStateTable;
 * showMappingForBean loads one through getClassState, and setStateObject makes it current and
 * rebuilds both the field table and the primary-table combo box. setMappingContext must supply the
 * EJBInfoHelper before beans are shown, because setMode and getClassState read it. Several edits
 * are tried on clones and checked through MappingStrategy.prepareAttach before they are written
 * into the live FieldHolderState. Two flags mute the combo and table-model listeners while the
 * panel refills those models itself.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import com.sun.jdo.api.persistence.mapping.core.AbstractState;
import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.core.FieldHolderState;
import com.sun.jdo.api.persistence.mapping.core.FieldState;
import com.sun.jdo.api.persistence.mapping.core.MappingStrategy;
import com.sun.jdo.api.persistence.mapping.core.PairState;
import com.sun.jdo.api.persistence.mapping.core.RelationshipState;
import com.sun.jdo.api.persistence.mapping.core.TableState;
import com.sun.jdo.api.persistence.mapping.ejb.EJBInfoHelper;
import com.sun.jdo.api.persistence.mapping.ejb.MappingGenerator;
import com.sun.jdo.api.persistence.model.jdo.PersistenceClassElement;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.api.persistence.model.mapping.MappingClassElement;
import com.sun.jdo.api.persistence.model.mapping.MappingFieldElement;
import com.sun.jdo.modules.persistence.mapping.core.ui.panels.FieldMappingPanel;
import com.sun.jdo.modules.persistence.mapping.core.ui.wizard.relationship.RelationshipMappingWizard;
import com.sun.jdo.modules.persistence.mapping.core.util.DBListElement;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;
import com.sun.jdo.modules.persistence.mapping.core.util.Util;
import com.sun.jdo.modules.persistence.mapping.ejb.util.SunOneUtilsCMP;
import com.sun.jdo.spi.persistence.utility.StringHelper;
import com.sun.jdo.spi.persistence.utility.ui.ComboBoxTableCellEditor;
import com.sun.jdo.spi.persistence.utility.ui.CustomListCellRenderer;
import com.sun.jdo.spi.persistence.utility.ui.CustomTableCellRenderer;
import com.sun.jdo.spi.persistence.utility.ui.IconWrapper;
import com.sun.jdo.spi.persistence.utility.ui.SwingUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.netbeans.modules.dbschema.ColumnElement;
import org.netbeans.modules.dbschema.SchemaElement;
import org.netbeans.modules.dbschema.TableElement;
import org.netbeans.modules.dbschema.util.NameUtil;
import org.netbeans.modules.dbschema.util.SQLTypeUtil;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
* A panel that allows mapping an entity bean onto a set of tables.
*/
public class BeanMappingPanel extends JPanel {

    // Suffixes stripped from bean names when looking for a default table.
    private static final String BEAN_SUFFIX1 = "bean";//NOI18N
    private static final String BEAN_SUFFIX2 = "eb";//NOI18N

    // Constants used to describe the mode to run in.
    public static int TABLE_GENERATION_MODE = 1;
    /**
     * Mapping mode is the default value of mode. setMode switches to generation mode when
     * SunOneUtilsCMP.isJavaToDB reports it for the current helper. These fields are static but not
     * final, so the comparisons throughout the panel read whatever values they hold at the time.
     */
    public static int TABLE_MAPPING_MODE = 2;
    /**
     * Supplies localized strings, help ids, the logger and the branded bundle for each
     * MappingStrategy. The constructor and setMappingContext accept null, but most methods
     * dereference it without a check, so a real context is needed before any bean is shown.
     */
    private MappingContext mappingContext;

    /**
     * Cache of ClassState objects keyed by bean name. It holds the current bean and any related
     * beans loaded through relationships. setMode discards it, and so does a successful immediate
     * apply. getAllEditedClassState hands out a copy of it.
     */
    private HashMap classStateTable;
    /**
     * Schema file list passed on to AdvancedSettingsPanel only. It stays null until setSchemaFiles
     * is called.
     */
    private List dbSchemaFiles = null;
    /**
     * Key of the shown bean in classStateTable. getClassState compares requested names against it
     * to tell a related bean from the current one, so showMappingForBean sets it before loading
     * the state.
     */
    private String currentBeanName;//BeanName
    private EJBInfoHelper infoHelper;

    /**
     * Checked by isCellEditable, the renderers and the advanced-settings handler. setMode is the
     * only method that changes it.
     */
    private int mode = TABLE_MAPPING_MODE;
    /**
     * When false, applyChanges does nothing and edits accumulate in classStateTable until a caller
     * collects them with getAllEditedClassState.
     */
    private boolean applyChangesImmediately = false;

    /**
     * Background for cells the user cannot edit in the current mode. Field-name cells always get
     * it, because isCellEditable never allows that column.
     */
    final Color disabledBackgroundColor = Color.lightGray;


    /**
    *The Resource bundle
    */
    private final static ResourceBundle bundle = NbBundle.getBundle(BeanMappingPanel.class);

    /*
    * Listens for changes in the fields of the mapped class
    */
    private PropertyChangeListener fieldChangedListener =
        new PropertyChangeListener() {

            // Redisplays the current bean from its cached ClassState whenever the class's "fields"
            // property changes, so rows are added or removed to match. setStateObject moves this
            // listener from one MappingClassElement to the next.
            public void propertyChange(PropertyChangeEvent evt) {
                Object source = evt.getSource();
                String propName = evt.getPropertyName();

                if ((source instanceof MappingClassElement &&
                     "fields".equals(propName)) ||//NOI18N
                    (source instanceof PersistenceClassElement &&
                     "fields".equals(propName)))//NOI18N
                {
                    showMappingForBean(currentBeanName);
                }
            }
        };
    // variables declaration - do not modify
    private javax.swing.JButton advSettingButton;
    private javax.swing.JButton automapButton;
    private javax.swing.JComboBox databasePrimaryTableComboBox;
    private javax.swing.JPanel jPanel1;
    /**
     * Every cell in a row holds the same TableRow object, so each renderer and editor can reach
     * the field, its holder state and its mapping label.
     */
    private javax.swing.JTable mappingTable;
    private javax.swing.JLabel mappingTableLabel;
    private javax.swing.JScrollPane pFieldMapScrollPane;
    private javax.swing.JLabel pTableLabel;
    private javax.swing.JButton unmapButton;
    // The index of the 'Field' column in the mapping table
    private final static int COLUMN_FIELD_NAME = 0;
    //The index of the 'Current Mapping' column in the mapping table
    private final static int COLUMN_MAPPING = 1;
    // Column headings of the mapping table.
    private String columnHeadField;
    private String columnHeadMappedColumns;
    private String columnHeadType;
    private String columnHeadFetch;
    /**
     * Recreated by each buildMappingTable call. Earlier models and the listeners attached to them
     * are dropped along with the old model.
     */
    private DefaultTableModel mappingTableModel;
    /**
     * Table state of the shown class, captured by updateMappingTable. createCellEditors takes the
     * column choices for the mapping editor from it.
     */
    private TableState relatedTableState = null;

    /**
     * ClassState of the shown bean, or null when nothing is shown. Most handlers dereference it
     * without a check, so they rely on a bean having been loaded first.
     */
    private ClassState stateObject;
    /**
     * Kept pointing at stateObject's table state by setStateObject, setSelectedTable,
     * replaceTableState and the advanced-settings handler. loadPrimaryTableInfo reads it.
     */
    private TableState tableStateObject;

    /**
     * Set while fillMappingTable adds rows, so that rebuilding the model does not reach
     * eventMappingTableChanged and swap holder states.
     */
    private boolean tableListenerDisabled = false;
    private String head_type;
    private String head_fetch;

    /**
    * Disabled during construction
    */
    private boolean _listenersDisabled = true;

    //**************************************************************************
    // BeanMappingPanel                                                     BeanMappingPanel
    //**************************************************************************
    /**
    * Create a new instance of BeanMappingPanel.  One object of this type should be
    * used to edit the mapping information for ALL beans.
    * @param aMappingContext The MappingContext under which the panel is operating.
    */
    public BeanMappingPanel(MappingContext aMappingContext) {
        // setStateObject(null, "") runs after initComponents, so an empty four-column model exists
        // before anything else touches the table. Because the null path of loadPrimaryTableInfo
        // returns before its finally block, the combo listener stays muted until a real table
        // state is first loaded.
        classStateTable = new HashMap();
        mappingContext = aMappingContext;
        if (mappingContext != null) {
            HelpCtx.setHelpIDString(this, mappingContext.getHelpID(this));
        }
        initComponents();
        setStateObject(null, "");//NOI18N
    }

    /**
     * Lays the panel out on a GridBagLayout in five rows: the primary-table label, the combo box
     * with the advanced button, the table label, the scrolling mapping table, and a sub-panel
     * holding the automap and unmap buttons. Each mnemonic is the first character of a trimmed
     * bundle string.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        pTableLabel = new JLabel();
        databasePrimaryTableComboBox = new JComboBox();
        advSettingButton = new JButton();
        mappingTableLabel = new JLabel();
        pFieldMapScrollPane = new JScrollPane();
        mappingTable = new JTable();
        jPanel1 = new JPanel();
        automapButton = new JButton();
        unmapButton = new JButton();
        GridBagConstraints gridBagConstraints;

        setLayout(new GridBagLayout());

        setPreferredSize(new Dimension(600, 600));

        pTableLabel.setDisplayedMnemonic(bundle.getString("BMP_LBL_Mnemonic_primary_table").trim().charAt(0));//NOI18N
        pTableLabel.setLabelFor(databasePrimaryTableComboBox);
        pTableLabel.setText(bundle.getString("BMP_LBL_PRIME_TABLE"));//NOI18N
        pTableLabel.setToolTipText(bundle.getString("BMP_TT_primary_table"));//NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 5);
        add(pTableLabel, gridBagConstraints);

        databasePrimaryTableComboBox.setModel(new DefaultComboBoxModel());
        databasePrimaryTableComboBox.setToolTipText(bundle.getString("BMP_TT_primary_table"));//NOI18N
        databasePrimaryTableComboBox.setRenderer(new CustomListCellRenderer());
        SwingUtils.makeLightWeight(databasePrimaryTableComboBox);
        // The handler ignores events while areListenersDisabled is true, so the panel can fill and
        // select combo items itself without re-applying the table.
        databasePrimaryTableComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent evt) {
                    databasePrimaryTableComboBoxItemStateChanged(evt);
                }
            });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 6, 0, 0);
        add(databasePrimaryTableComboBox, gridBagConstraints);

        advSettingButton.setMnemonic(bundle.getString("BMP_LBL_Mnemonic_advanced_settings").trim().charAt(0));//NOI18N
        advSettingButton.setText(bundle.getString("BMP_LBL_advanced_settings"));//NOI18N
        advSettingButton.setToolTipText(bundle.getString("BMP_TT_advanced_settings"));//NOI18N
        advSettingButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    advSettingButtonActionPerformed(evt);
                }
            });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.weightx = 0.2;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        add(advSettingButton, gridBagConstraints);

        mappingTableLabel.setDisplayedMnemonic(bundle.getString("BMP_LBL_Mnemonic_persistent").trim().charAt(0));//NOI18N
        mappingTableLabel.setLabelFor(mappingTable);
        mappingTableLabel.setText(bundle.getString("BMP_LBL_persistent"));//NOI18N
        mappingTableLabel.setToolTipText(bundle.getString("BMP_TT_persistent"));//NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 6, 0, 5);
        add(mappingTableLabel, gridBagConstraints);

        pFieldMapScrollPane.setMinimumSize(new Dimension(450, 200));
        mappingTable.setModel(new DefaultTableModel(new Object [][] {}, new String [] {}));
        mappingTable.setPreferredSize(new Dimension(400, 400));
        pFieldMapScrollPane.setViewportView(mappingTable);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 6, 0, 5);
        // Only the scroll pane has vertical weight, so it alone takes the extra height when the
        // panel is resized.
        add(pFieldMapScrollPane, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        automapButton.setMnemonic(bundle.getString("BMP_LBL_Mnemonic_automap_all").trim().charAt(0));//NOI18N
        automapButton.setText(bundle.getString("BMP_LBL_automap_all"));//NOI18N
        automapButton.setToolTipText(bundle.getString("BMP_TT_persistent"));//NOI18N
        automapButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    automapButtonActionPerformed(evt);
                }
            });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(automapButton, gridBagConstraints);

        unmapButton.setMnemonic(bundle.getString("BMP_LBL_Mnemonic_unmap_all").trim().charAt(0));//NOI18N
        unmapButton.setText(bundle.getString("BMP_LBL_unmap_all"));//NOI18N
        unmapButton.setToolTipText(bundle.getString("BMP_TT_unmap_all"));//NOI18N
        unmapButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    unmapButtonActionPerformed(evt);
                }
            });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(0, 6, 0, 0);
        jPanel1.add(unmapButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(6, 6, 5, 5);
        add(jPanel1, gridBagConstraints);

    }//GEN-END:initComponents


    /**
    * Indicates when listeners should be enacted.  Useful when setting up the panel.
    * For example, setting the primary table at the first time may affect some of the
    * mapping information resulting in unwanted event processing.
    */
    private boolean areListenersDisabled() {
        return _listenersDisabled;
    }


    /**
     * Disables listeners so that they do not get executed.  Listeners start out
     * disabled until the panel is set up.
     */
    private void setListenersDisabled(boolean flag) {
        _listenersDisabled = flag;
    }

    /**
     * Modifies various components on the screen based on the mode of operation.
     */
    private void setMode() {
        // In generation mode tables are derived from the beans, so the automap and unmap buttons
        // are hidden and the primary-table combo is disabled. Both branches also discard the
        // ClassState cache, so states built under an earlier helper are not reused.
        if (SunOneUtilsCMP.isJavaToDB(infoHelper)) {
            mode = TABLE_GENERATION_MODE;
            automapButton.setVisible(false);
            unmapButton.setVisible(false);
            databasePrimaryTableComboBox.setEnabled(false);
        } else {
            mode = TABLE_MAPPING_MODE;
            automapButton.setVisible(true);
            unmapButton.setVisible(true);
            databasePrimaryTableComboBox.setEnabled(true);
        }
        classStateTable = new HashMap();
    }


    /**
    * If true, will force the panel to apply all changes immediately to the class
    * states. If false, will batch up changes for later application.
    */
    public void setApplyChangesImmediately(boolean aFlag) {
        applyChangesImmediately = aFlag;
    }


    /**
     * Displays a new bean's field mapping definition.
     *
     */
    public boolean showMappingForBean(String beanName) {
        // Any cell edit in progress is committed first, so its value is applied to the outgoing
        // bean's row before the model is replaced. The method always returns true.
        if (mappingTable.isEditing()) {
            mappingTable.editingStopped(new javax.swing.event.ChangeEvent(this));
        }
        // The combo is enabled only in mapping mode here. loadPrimaryTableInfo may disable it
        // again when the bean has no schema.
        databasePrimaryTableComboBox.setEnabled(mode == TABLE_MAPPING_MODE);
        advSettingButton.setEnabled(true);
        currentBeanName = beanName;
        ClassState classState = getClassState(beanName);
        setStateObject(classState, beanName);
        return true;
    }


    /**
     * Returns the ClassState for a bean.
     */
    private ClassState getClassState(String beanName) {
        // Returns the cached state, or on a miss creates one through SunOneUtilsCMP and caches it.
        // A miss for a name other than currentBeanName comes from a relationship, and stateObject
        // must then be set. A related bean without a schema inherits the shown bean's schema and
        // gets default table and field mappings; if the shown bean has no schema either, nothing
        // is defaulted.
        ClassState classState = (ClassState)classStateTable.get(beanName);
        if (classState == null) {
            classState = SunOneUtilsCMP.createClassState(mappingContext, infoHelper, beanName);
            classStateTable.put(beanName, classState);
            // A bean other than the current one is loaded through a relationship. It relies on
            // stateObject being set.
            if (!beanName.equals(currentBeanName)) {
                // Give the related bean the selected bean's schema and a default
                // table mapping.
            TableState relatedClassTableState = classState.getTableState();
            if (StringHelper.isEmpty(relatedClassTableState.getCurrentSchemaName()) && !StringHelper.isEmpty(stateObject.getTableState().getCurrentSchemaName())) {
                relatedClassTableState.setCurrentSchema(stateObject.getTableState().getCurrentSchema());
                setDefaultTableMapping(classState, relatedClassTableState);
            }
            }
        }
        return classState;
    }

    /**
    * Adds the default table mapping for the class, then the default field mappings.
    */
    private void setDefaultTableMapping(ClassState classState, TableState tableState) {
        // The default table is looked up from the mapping class name with three suffixes tried in
        // this order: the branding suffix, "bean" and "eb". The field defaults are added after the
        // table step, so they are computed against the table just chosen.
        ArrayList suffixList = new ArrayList();
        suffixList.add(mappingContext.getBrandingSuffix());
        suffixList.add(BEAN_SUFFIX1);
        suffixList.add(BEAN_SUFFIX2);
        tableState.addDefaultTableMapping(classState.getMappingClassElement().getName(), suffixList);
        classState.getFieldHolderState().addDefaultMapping();
    }

    /**
     * Resets the panel to its initial state.
     */
    public void reset() {
        // setMode also empties the cache and reads infoHelper. Clearing currentBeanName means that
        // the next getClassState miss for any name is treated as a related bean.
        setMode();
        currentBeanName = null;
    }

    /**
     * Clears and disables the controls and drops the shown state, but keeps classStateTable, so
     * cached edits survive.
     */
    public void disableAll() {
        databasePrimaryTableComboBox.removeAllItems();
        databasePrimaryTableComboBox.setEnabled(false);
        advSettingButton.setEnabled(false);
        automapButton.setVisible(false);
        unmapButton.setVisible(false);
        setStateObject(null, "");//NOI18N

    }

    /**
     * Sets the MappingContext to use.
     */
    public void setMappingContext(MappingContext aContext,
                                  EJBInfoHelper ejbBundle) {
        // infoHelper is assigned before setMode because setMode decides the mode from it and
        // resets the cache.
        mappingContext = aContext;
        if (mappingContext != null) {
            HelpCtx.setHelpIDString(this, mappingContext.getHelpID(this));
        }
        infoHelper = ejbBundle;
        setMode();
    }


    /**
    * Returns a Map containing class state objects that have been edited.
    * The key is the bean name and the value is the ClassState object.
    */
    public java.util.Map getAllEditedClassState() {
        // Commits a pending cell edit so that it reaches the state first. HashMap.clone copies
        // only the map, so callers share the same ClassState objects the panel keeps editing.
        if (mappingTable.isEditing()) {
            mappingTable.editingStopped(new javax.swing.event.ChangeEvent(this));
        }
        return (java.util.Map)classStateTable.clone();
    }

    public void setSchemaFiles(List fileList) {
        dbSchemaFiles = fileList;
    }


    //**************************************************************************
    // applyChanges                                                         BeanMappingPanel
    //**************************************************************************
    /**
     * If changes are applied immediately, attaches all edited class states
     * and reloads the current bean.
     */
    private void applyChanges() {
        // invokeLater defers the work until the current event, such as a cell editor returning its
        // value, has finished. Every cached state is attached in turn. On the first failure a
        // dialog is shown and the cache is kept. On success the cache is emptied and the current
        // bean is reloaded fresh, so related beans are recreated only on demand.
        if (applyChangesImmediately) {
            SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        Map classStateMap = getAllEditedClassState();
                        Iterator iter = classStateMap.values().iterator();
                        try {
                            while (iter.hasNext()) {
                                ClassState classState = (ClassState)iter.next();
                                MappingStrategy.attach(classState);
                            }
                        } catch (Exception ex) {
                            // The edited states stay in the cache, so the edits are not lost.
                            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Exception(ex));
                            return;
                        }
                        classStateTable = new HashMap();
                        setStateObject(getClassState(currentBeanName), currentBeanName);
                    }
                });
        }
    }


    //**************************************************************************
    // setSelectedTable                                                     BeanMappingPanel
    //**************************************************************************
    private boolean setSelectedTable(TableElement newTable) {

        // The new primary table is tried on a clone of the table state, so the live state stays
        // untouched when prepareAttach's warnings are not accepted by Util.checkForWarning. A true
        // result tells the caller the table was replaced and defaults must be rebuilt; false tells
        // it to restore the combo.
        tableStateObject = stateObject.getTableState();
        TableState lNewState = (TableState)tableStateObject.clone();

        MappingStrategy strategy =
            new MappingStrategy(mappingContext.getBrandedBundle("com.sun.jdo.api.persistence.mapping.core.Bundle"));//NOI18N

        lNewState.setCurrentPrimaryTable(newTable);
        if (Util.checkForWarning(strategy.prepareAttach(
                                                        stateObject.getFieldHolderState(), lNewState)))
        {
            replaceTableState(lNewState);
            applyChanges();
            return true;
        }
        return false;
    }


    //**************************************************************************
    // replaceTableState                                                    BeanMappingPanel
    //**************************************************************************
    private void replaceTableState(TableState aTableState) {

        // A null table state is ignored. Otherwise the class state, the tableStateObject pointer
        // and the combo are all updated together so they stay consistent.
        if (aTableState != null) {
            stateObject.setTableState(aTableState);
            this.tableStateObject = aTableState;
            loadPrimaryTableInfo();
        }
    }


    //**************************************************************************
    // loadPrimaryTableInfo                                                 BeanMappingPanel
    //**************************************************************************
    private void loadPrimaryTableInfo() {

        // This early return comes before the try block, so it leaves the listener flag as it was.
        if (tableStateObject == null) {
            databasePrimaryTableComboBox.removeAllItems();
            return;
        }

        SchemaElement selectedSchema = tableStateObject.getCurrentSchema();

        try {
            TableElement selection = tableStateObject.getCurrentPrimaryTable();
        String tableName = tableStateObject.getCurrentPrimaryTableName();
            // Without a schema the combo offers only the localized unmapped entry. With a schema
            // it offers that schema's sorted primary-table candidates.
            List tTableList = (selectedSchema == null) ? null : TableState.getSortedPrimaryTableCandidates(selectedSchema);
            String unmapped = mappingContext.getString("VALUE_unmapped");//NOI18N
            DBListElement[] lTableList = (tTableList == null)
                                             ? new DBListElement[] {new DBListElement(unmapped)}
                                             : DBListElement.convertArray(tTableList, unmapped, false);
            DefaultComboBoxModel lComboModel = (DefaultComboBoxModel) databasePrimaryTableComboBox.getModel();
            // The current table is invalid when a name is recorded but no TableElement resolves
            // for it, or when the resolved table has no primary key. For example, a stored name
            // with a null selection puts that name, with the illegal icon, at index 0 and selects
            // it.
            boolean invalid =
                ((selection == null) && !StringHelper.isEmpty(tableName)    )
                || ((selection != null) && (selection.getPrimaryKey() == null));

            // Listeners are muted while items are replaced and selected, so
            // databasePrimaryTableComboBoxItemStateChanged does not treat the refill as a user
            // choice. The finally block re-enables them even if loading throws.
            setListenersDisabled(true);
            SwingUtils.replaceItems(lComboModel, Arrays.asList(lTableList));
            if (invalid)
            {
                IconWrapper iconWrapper = new IconWrapper(tableName, Util.getIllegalIcon());
                    lComboModel.insertElementAt(iconWrapper, 0);
                lComboModel.setSelectedItem(iconWrapper);
            }
            else
            {
                lComboModel.setSelectedItem(new DBListElement(selection, unmapped));
            }
        } finally {
                setListenersDisabled(false);
            }

        // This only narrows the state: an enabled combo is disabled when there is no schema, while
        // a combo already disabled in generation mode stays disabled.
        if (databasePrimaryTableComboBox.isEnabled())
        {
                databasePrimaryTableComboBox.setEnabled(selectedSchema != null);
            }
        }

    /**
     * Requires tableStateObject to be set; it throws when no bean is shown.
     */
    protected boolean hasPrimaryTable() {
        return tableStateObject.getCurrentPrimaryTable() != null;
        }

    //**************************************************************************
    // buildMappingTable                                                    BeanMappingPanel
    //**************************************************************************
    /**
    * Builds the mapping table.
    */
    public void buildMappingTable() {
        // The headings are kept in fields because isCellEditable and createCellEditors find their
        // columns by heading text rather than by index, except for the field and mapping columns.
        columnHeadField = bundle.getString("BMP_HD_Field");//NOI18N
        columnHeadMappedColumns = bundle.getString("BMP_HD_Mapped_Columns");//NOI18N
        columnHeadType = bundle.getString("BMP_HD_Type");//NOI18N
        columnHeadFetch = bundle.getString("BMP_HD_Fetch");//NOI18N
        String columnHeadings[] = {columnHeadField, columnHeadMappedColumns,
        columnHeadType, columnHeadFetch};

        mappingTableModel =
            new DefaultTableModel(columnHeadings, 0) {

                // Editability rules: the field column never; the fetch column not when the row's
                // field has no fetch group; in generation mode only the type column of a single
                // resolvable column and the fetch column; in mapping mode everything except the
                // type column. For example, in mapping mode a relationship row without a fetch
                // group allows only its mapping cell.
                public boolean isCellEditable(int row, int column) {
                    String colName = getColumnName(column);
                    if (column == COLUMN_FIELD_NAME) {
                        return false;
                    }

                    // Don't allow editing of fetch groups for fields without a fetch group
                    if (colName.equals(columnHeadFetch)) {
                        Object value = getValueAt(row, column);
                        if (value instanceof TableRow) {
                            TableRow tablerow = (TableRow)value;
                            FieldHolderState holderState = tablerow.getState();
                            if (holderState.getFetchGroup(tablerow.getField()) == null) {
                                return false;
                            }
                        }
                    }

                    if (mode == TABLE_GENERATION_MODE) {
                        if (colName.equals(columnHeadType)) {
                            TableRow tr = (TableRow)getValueAt(row, column);
                    if (isTypeEditable(tr.getTypeName(false)))
                        return true;
                        } else if (colName.equals(columnHeadFetch)) {
                            return true;
                        }

                        return false;
                    }

                    else { // TABLE_MAPPING_MODE
                        if (colName.equals(columnHeadType)) {
                            return false;
                        }
                        return true;
                    }
                }
            };
        // Rows are filled before the model listener is attached, and only when a bean is shown.
        // Together with tableListenerDisabled, this keeps the initial fill from reaching
        // eventMappingTableChanged.
        mappingTable.setModel(mappingTableModel);


        SwingUtils.autosizeTableColumnWidths(mappingTable);
        if (stateObject != null) {
            updateMappingTable();
            mappingTableModel.addTableModelListener(new TableModelListener() {

                    public final void tableChanged(TableModelEvent evt) {
                        if (!isTableListenerDisabled()) {
                            eventMappingTableChanged(evt);
                        }
                    }
                });
        }

        setButtonState();
        mappingTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                public final void valueChanged(ListSelectionEvent evt) {
                    setButtonState();
                }
            });

        SwingUtils.autosizeTable(mappingTable);
    // When there are rows, the row nearest index 0 is selected so the table opens with a
    // selection.
    if ((mappingTable.getRowCount() > 0))
        SwingUtils.selectNearestRow(mappingTable, 0);
    }

    /**
     * Returns false for exactly the values getTypeName(false) gives when no single SQL type
     * applies: null, the empty unmapped value, the multi-column label and the relationship label.
     */
    private boolean isTypeEditable(String val) {
    if (val == null) return false;
        if (val.equals("") || val.equals(bundle.getString("BMP_multi_column_type")) || //NOI18N
            val.equals(bundle.getString("BMP_relations_type")))//NOI18N
            return false;
    return true;
    }


    //**************************************************************************
// updateMappingTable                                                   BeanMappingPanel
//**************************************************************************
/**
 * Refreshes the Mapping Table.
 */
    public final void updateMappingTable() {
    // The column editors take their choices from the shown class's table state.
    if (stateObject != null) {
        // With no primary table, the rows are cleared and both bulk buttons are disabled. The
        // editors are not rebuilt, because there are no columns to offer.
        relatedTableState = stateObject.getTableState();
    }
    // All row values are about to be removed, therefore no data is valid.
    if ((stateObject != null)
        && (stateObject.getTableState().getCurrentPrimaryTable() == null))
    {
        mappingTableModel.setRowCount(0);
        automapButton.setEnabled(false);
        unmapButton.setEnabled(false);
        return;
    }

    automapButton.setEnabled(true);
    unmapButton.setEnabled(true);

    // The column editors are recreated every time, since the underlying
    // table may have changed.
    createCellEditors();

    // Now fill in the rows in the table
    fillMappingTable();
    }

    //**********************************************************************
    // createCellEditors
    //**********************************************************************
    private final void createCellEditors() {
    // The column choices come from all sorted columns of the captured table state. Without one,
    // the mapping editor offers no columns.
    List columns = (relatedTableState != null) ? relatedTableState.getSortedAllColumns() : null;
    DBListElement[] elements = (columns != null) ? DBListElement.convertArray(columns, null, true) : new DBListElement[0];
        // A running edit is committed before its editor is replaced, so the edit is not lost with
        // the old editor.
        if (mappingTable.isEditing()) {
            mappingTable.editingStopped(new javax.swing.event.ChangeEvent(this));
        }

    // Set up the field name column
        TableColumn column = mappingTable.getColumn(columnHeadField);
        column.setCellRenderer(new DefaultTableCellRenderer() {

                public final Component getTableCellRendererComponent(
                                                                     JTable table, Object object, boolean isSelected, boolean cellHasFocus,
                                                                     int row, int column)
                {
                // Shows the row's field element. Because the field column is never editable, this
                // renderer always paints the disabled background.
                JComponent comp = (JComponent) super.
                                  getTableCellRendererComponent(
                                                                table, ((TableRow)object).getField(), isSelected, cellHasFocus, row,
                                                                column);

                    if (!mappingTableModel.isCellEditable(row, column))
                    {
                        comp.setBackground(disabledBackgroundColor);
                    }

                return comp;
                }
            });

    // Set up the current mapping column
        column = mappingTable.getColumn(columnHeadMappedColumns);
        column.setCellRenderer(new CustomTableCellRenderer() {

                public final Component getTableCellRendererComponent(
                                                                     JTable table, Object object, boolean isSelected, boolean cellHasFocus,
                                                                     int row, int column)
                {
               // A field state with an invalid mapping is shown by its mapping text plus the
               // illegal icon. In generation mode the whole column is grey, matching
               // isCellEditable.
               TableRow tableRow = (TableRow) object;
               DBListElement mapping = tableRow.getMapping();
               FieldState fieldState = tableRow.getState().getCurrentStateForField(tableRow.getField());
               object = (fieldState != null) && fieldState.hasInvalidMapping() ? new IconWrapper(mapping.toString(), Util.getIllegalIcon()) : mapping;

               Component component = super.getTableCellRendererComponent(
                                                                         table, object, isSelected, cellHasFocus, row,
                                                                column);
            if (mode == TABLE_GENERATION_MODE) {
                component.setBackground(disabledBackgroundColor);
            }
               return component;
                }
            });

        column.setCellEditor(new MappingCellEditor(elements, new CustomListCellRenderer()));

        column = mappingTable.getColumn(columnHeadType);
        column.setCellRenderer(new DefaultTableCellRenderer() {

                public final Component getTableCellRendererComponent(
                                                                     JTable table, Object object, boolean isSelected, boolean cellHasFocus,
                                                                     int row, int column)
                {
                // Shows the type name with its size, computed by getTypeName(true). It is grey
                // outside generation mode, where the type column is never editable.
                JComponent comp = (JComponent) super.
                                  getTableCellRendererComponent(
                                                                table, ((TableRow)object).getTypeName(true), isSelected, cellHasFocus, row,
                                                                column);
                    if (mode != TABLE_GENERATION_MODE)
                    {
                        comp.setBackground(disabledBackgroundColor);
                    }

                return comp;
                }
            });

        column.setCellEditor(new TypeCellEditor());

        column = mappingTable.getColumn(columnHeadFetch);
        column.setCellRenderer(new CustomTableCellRenderer() {

                public final Component getTableCellRendererComponent(
                                                                     JTable table, Object object, boolean isSelected, boolean cellHasFocus,
                                                                     int row, int column)
                {
                TableRow tableRow = (TableRow)object;
                // Converts the Integer fetch-group constant to its display name. A field with no
                // fetch group renders as an empty cell. For example, 3 displays as the
                // hierarchical label for level 2.
                object = tableRow.getState().getFetchGroup(
                                                           tableRow.getField());
                if (object != null) {
                    object = getFetchGroupName(((Integer) object).intValue());
                }
                return super.getTableCellRendererComponent(table, object,
                                                           isSelected, cellHasFocus, row, column);
                }
            });
            // The initial names come from the shown bean's holder state. FetchGroupCellEditor
            // recomputes constants and names for each row it edits anyway.
            column.setCellEditor(new FetchGroupCellEditor(getNames(getConstants(stateObject.getFieldHolderState())), new CustomListCellRenderer()));


    }


    //**********************************************************************
    // fillMappingTable
    //**********************************************************************
    private final void fillMappingTable() {
        // The table-model listener is muted while rows are rebuilt, and the finally block unmutes
        // it even if loading fails. Fields are sorted before rows are added, so the row order is
        // stable across rebuilds.
        setTableListenerDisabled(true);
        try {
            // Set up the list of fields to process
        FieldHolderState holderState = stateObject.getFieldHolderState();
        PersistenceFieldElement fields[] = holderState.getPersistenceClassElement().getFields();
        MappingClassElement mce = holderState.getMappingClassElement();
        boolean hasFields = fields != null;
        int n = hasFields ? fields.length : 0;
        mappingTableModel.setRowCount(0);
        // Sort the field elements.
        if (hasFields) {
            java.util.Arrays.sort(fields);
        }

        // Now for the work - assemble the rows
        for (int i = 0; i < n; i++) {
            PersistenceFieldElement field = fields[i];
            // The version field is always disabled. Therefore, don't even bother to show it.
            MappingFieldElement mfe = mce.getField(field.getName());
            if ((mfe != null) &&
                mfe.isVersion())
            {
                continue;
            }

            DBListElement mapping;
            // Load the current mapping for the field for this table.
            if (field instanceof RelationshipElement) {
                // A relationship row shows only a mapped or unmapped label. A simple field shows
                // its current columns, resolved to ColumnElements by convertMapping.
                mapping = createRelationshipMapping((RelationshipElement)field, holderState);
            } else {
                mapping = new DBListElement(convertMapping(holderState.getCurrentMapping(field)), true, mappingContext.getString("VALUE_unmapped_field"));
            }

                // The same TableRow fills every column, so an update made through any cell is seen
                // by every renderer of that row.
                TableRow row = new TableRow(field, holderState, mapping);
            mappingTableModel.addRow(new Object[] {row, row, row, row, row});
        }
        setButtonState();
        } finally {
            setTableListenerDisabled(false);
        }
    }

    /**
     * Each String column name is resolved against the shown bean's table state. A name that no
     * longer resolves becomes an IconWrapper with the illegal icon, which keeps it visible and
     * marked. Non-String entries pass through unchanged, and an empty list gives an empty list.
     */
    private List convertMapping(List currentMapping) {
        final TableState tableState = stateObject.getFieldHolderState().getTableState();
        List returnList = new ArrayList();
        Iterator iterator = currentMapping.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            Object objectToAdd = next;
            if (next instanceof String) {
                String columnName = (String) next;
                ColumnElement column = tableState.getColumn(columnName);
                objectToAdd = column != null ? column : new IconWrapper(columnName, Util.getIllegalIcon());
            }
        returnList.add(objectToAdd);
        }
    return returnList;
    }


//**********************************************************************
// eventMappingTableChanged
//**********************************************************************
    /**
     * Processes changes to the mapping table.
     */
    private final void eventMappingTableChanged(TableModelEvent evt) {
    // Only UPDATE events on the mapping column count; updateMapping's setValueAt produces exactly
    // these. Each updated row's holder state becomes the class's holder state, which is how a
    // state returned by a dialog spreads to the whole bean.
    int row, lastrow, column;

    if (evt.getType() == TableModelEvent.UPDATE) {
        column = evt.getColumn();
        if (column == COLUMN_MAPPING) {
            for (row = evt.getFirstRow(), lastrow = evt.getLastRow(); row <= lastrow; row++) {
            TableRow tablerow = (TableRow)mappingTableModel.getValueAt(row, COLUMN_FIELD_NAME);
            replaceHolderState(tablerow.getState());
            }
        }
    }
    }


    //**********************************************************************
    // setButtonState
    //**********************************************************************
    /**
     * Hook for updating button state on selection changes; currently does nothing.
     */
    private final void setButtonState() {
    }


    //**********************************************************************
    // launchMappingDlg
    //**********************************************************************
    private final void launchMappingDlg() {
    // Works on the row being edited, so it is only meaningful while the mapping combo editor is
    // active.
    int row = mappingTable.getEditingRow();
    TableRow rowdata = (TableRow)mappingTableModel.getValueAt(row, COLUMN_FIELD_NAME);
    if (rowdata.isRelationship()) {
        launchRelationshipMappingDlg(rowdata, row);
    } else {
        launchFieldMappingDlg(rowdata, row);
    }
    }


    //**********************************************************************
    // launchRelationshipMappingDlg
    //**********************************************************************
    private final void launchRelationshipMappingDlg(TableRow tablerow, int rowidx) {
    // When the related class is another bean, the copy of that bean's table state held inside
    // oldState is first aligned with the bean's own cached primary and secondary tables, so the
    // wizard starts from the related bean's real tables. Loading that bean may create and default
    // its state through getClassState. A cancelled wizard changes nothing.
    RelationshipElement rel = (RelationshipElement)tablerow.getField();
    FieldHolderState oldState = tablerow.getState();

    if (!oldState.hasInvalidSchema(rel)) {
        RelationshipElement inverse = oldState.getCurrentRelatedField(rel);
        PersistenceClassElement relatedClass = (inverse != null) ? inverse.getDeclaringClass() : null;
    String relatedClassName = (relatedClass != null) ? relatedClass.getName() : null;
        if (!rel.getDeclaringClass().equals(relatedClass) && (relatedClass != null)) {
            TableState emptyState = oldState.getTableState(relatedClassName);
        TableState filledState = getRelatedFieldHolderState(relatedClass).getTableState();
        updateRelatedPrimaryTable(emptyState, filledState);
        updateRelatedSecondaryTables(emptyState, filledState);
        }
        try {
            FieldHolderState newState = RelationshipMappingWizard.launchWindow(oldState,
                                                                               rel,
                                                                               mappingContext);
        TableState newTableState = newState.getTableState(relatedClassName);

            // The row takes the new state before updateMapping, so the table event raised there
            // spreads the new state through replaceHolderState.
            if (!oldState.equals(newState)) {
                tablerow.setState(newState);
            }

            updateMapping(tablerow, createRelationshipMapping(rel, tablerow.getState()), rowidx);
        // If the wizard chose a different primary table for the related class, that table is
        // copied into the related bean's own state and its default field mappings are rebuilt to
        // match.
        TableState relatedClassTableState = oldState.getTableState(relatedClassName);
        if ((relatedClassTableState != null) &&
            !relatedClassTableState.getCurrentPrimaryTableName().equals(newTableState.getCurrentPrimaryTableName())) {
                    FieldHolderState relFieldHolder = getRelatedFieldHolderState(relatedClass);
                updateRelatedPrimaryTable(relFieldHolder.getTableState(), newTableState);
                relFieldHolder.addDefaultMapping();
            }
            updateInverseRelationshipMapping(rel, tablerow);
            applyChanges();
        } catch (org.openide.util.UserCancelException e) {
        }
    } else {
        // A related class whose schema does not match is reported by its simple name: the text
        // after the last dot, for example "Order" for a.b.Order, or the whole name when it has no
        // dot.
        MessageFormat mf = new MessageFormat(mappingContext.getString("MSG_SchemaMismatch"));
        String relatedClass = oldState.getCurrentRelatedClass(rel);
        int index = relatedClass.lastIndexOf('.');
        NotifyDescriptor desc = new NotifyDescriptor.Message(mf.format(new Object[] {relatedClass.substring(index + 1)}), NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(desc);
    }
    }


    //**********************************************************************
    // launchFieldMappingDlg
    //**********************************************************************
    private final void launchFieldMappingDlg(TableRow tablerow, int rowidx) {
    // FieldMappingPanel.launchWindow may return null, which leaves the row untouched. A cancelled
    // dialog ends the method quietly. Otherwise the row's label is rebuilt from the new state's
    // columns before applyChanges runs.
    try {
        PersistenceFieldElement fieldElement = tablerow.getField();
        FieldHolderState oldState = tablerow.getState();
        FieldHolderState newState = FieldMappingPanel.launchWindow(oldState, fieldElement, mappingContext);
        // Same order as for relationships: set the row state first, so that the table event from
        // updateMapping spreads the new state. A missing state leaves the row's state as it is.
        if ((newState != null) && !oldState.equals(newState)) {
            tablerow.setState(newState);
        }
        if (newState != null) {
            updateMapping(tablerow, new DBListElement(convertMapping(newState.getCurrentMapping(fieldElement)), true,
                        mappingContext.getString("VALUE_unmapped_field")), rowidx);
            applyChanges();
        }
    } catch (org.openide.util.UserCancelException e) {
    }
    }


    //**********************************************************************
    // updateSimpleFieldMapping
    //**********************************************************************
    private final void updateSimpleFieldMapping(TableRow tablerow, DBListElement mapping) {

        // Only a ColumnElement choice maps the field; any other non-icon choice, such as the
        // unmapped entry, passes null and unmaps it. An IconWrapper, which stands for the current
        // invalid columns, is ignored. The change is tried on a clone and, once accepted, repeated
        // on the live state, so every row keeps sharing one holder state.
        PersistenceFieldElement field = tablerow.getField();
    FieldHolderState oldstate = tablerow.getState();
    FieldHolderState newstate = (FieldHolderState)oldstate.clone();

    Object mappingElement = mapping.getFirstElement();
    ColumnElement column = (mappingElement instanceof ColumnElement) ? (ColumnElement)mappingElement : null;

    if (!(mappingElement instanceof IconWrapper)) {
            MappingStrategy strategy = new MappingStrategy(mappingContext.getBrandedBundle("com.sun.jdo.api.persistence.mapping.core.Bundle"));//NOI18N

            newstate.setCurrentMapping(field, column);
            if (Util.checkForWarning(strategy.prepareAttach(oldstate, newstate))) {
                oldstate.setCurrentMapping(field, column);
                tablerow.setMapping(mapping);
                applyChanges();
            }
        }
    }

    /**
     * Refreshes the label of the first row whose field equals the relation. If there is no such
     * row, nothing changes.
     */
    private final void updateRelationshipMapping(final RelationshipElement relation) {
    int lastrow;
    int row = 0;
    for (lastrow = mappingTable.getRowCount(); row < lastrow; row++) {
        TableRow tablerow = (TableRow)mappingTableModel.getValueAt(row, COLUMN_FIELD_NAME);
        if (relation.equals(tablerow.getField())) {
            DBListElement mapping = createRelationshipMapping(relation, tablerow.getState());
            updateMapping(tablerow, mapping, row);
            break;
        }
    }
    }


    //**********************************************************************
    // updateInverseRelationshipMapping
    //**********************************************************************
    private final void updateInverseRelationshipMapping(final RelationshipElement rel, final TableRow row) {

    // For a self-relationship both ends are rows of this table, so only the inverse row's label is
    // refreshed. Otherwise three states are aligned: the related bean's own state, the copy of
    // this class kept inside it, and the copy of the related class kept inside this bean's state.
    // An inverse that cannot be found leaves relatedClass null and does nothing.
    FieldHolderState myState = row.getState();
    RelationshipElement inverse = myState.getCurrentRelatedField(rel);
    PersistenceClassElement relatedClass = (inverse != null) ? inverse.getDeclaringClass() : null;

    if (rel.getDeclaringClass().equals(relatedClass)) {
        updateRelationshipMapping(inverse);
    } else if (relatedClass != null) {
        FieldHolderState relatedState = getRelatedFieldHolderState(relatedClass);
        RelationshipState thisState = myState.getCurrentStateForField(rel);
        updateInverseMapping(relatedState, inverse, thisState);
        updateInverseMapping(relatedState.getRelatedState(inverse), rel, relatedState.getCurrentStateForField(inverse));
        updateInverseMapping(myState.getRelatedState(rel), inverse, thisState);
    }
    }

    //**********************************************************************
    // updateInverseMapping
    //**********************************************************************
    private final void updateInverseMapping(final FieldHolderState aHolderState, final RelationshipElement inverse, final RelationshipState relState)
    {
    // When the holder does not accept the derived inverse state, setCurrentMapping returns false
    // and the inverse field's mapping is cleared, so the two ends do not disagree. A null holder
    // is skipped.
    RelationshipState inverseState = RelationshipState.getInverseStateForState(aHolderState, relState);
    if ((aHolderState != null) && !aHolderState.setCurrentMapping(inverse, inverseState))
    {
        aHolderState.clearFieldMapping(inverse);
    }
}

    //**********************************************************************
    // updateInverseRelationshipMappings
    //**********************************************************************
    private final void updateInverseRelationshipMappings() {
    // Runs updateInverseRelationshipMapping for every relationship row. It is used after a
    // primary-table change or advanced settings, where many relationships can change at once.
    int lastrow;
    int row = 0;

    for (lastrow = mappingTable.getRowCount(); row < lastrow; row++) {
        TableRow tablerow = (TableRow)mappingTableModel.getValueAt(row, COLUMN_FIELD_NAME);
        if (tablerow.isRelationship()) {
            updateInverseRelationshipMapping((RelationshipElement)tablerow.getField(), tablerow);
        }
    }
    }


    //**********************************************************************
    // getRelatedFieldHolderState
    //**********************************************************************
    private final FieldHolderState getRelatedFieldHolderState(final PersistenceClassElement relClass) {
    // Translates the persistence class name to a bean name, then goes through the cache, so the
    // first request for a related bean creates and defaults its state.
    ClassState relClassState = getClassState(SunOneUtilsCMP.getBeanName(infoHelper, relClass.getName()));
    return relClassState.getFieldHolderState();
    }

    /**
     * Copies the primary-table choice by name into oldState. Equal names and a null name change
     * nothing, and an empty name clears the primary table. Any other name is resolved as an
     * absolute table name in oldState's schema.
     */
    private final void updateRelatedPrimaryTable(final TableState oldState, final TableState newState) {
    String realPrimaryTable = newState.getCurrentPrimaryTableName();
    if ((realPrimaryTable != null) && !realPrimaryTable.equals(oldState.getCurrentPrimaryTableName())) {
        TableElement realTable = null;
        if (!StringHelper.isEmpty(realPrimaryTable)) {
            realTable = TableElement.forName(NameUtil.getAbsoluteTableName(oldState.getCurrentSchemaName(), realPrimaryTable));
        }
        oldState.setCurrentPrimaryTable(realTable);
    }
    }

    /**
     * The sorted lists are compared as wholes and then diffed. For example, old [A, B] and new [B,
     * C]: A is removed, while C is resolved in oldState's schema, added, and given the column
     * pairs newState holds between its primary table and C.
     */
    private final void updateRelatedSecondaryTables(final TableState oldState, final TableState newState) {
    List secondaryNames = oldState.getSortedSecondaryTables();
    List realSecondaryNames = newState.getSortedSecondaryTables();
    if (!secondaryNames.equals(realSecondaryNames)) {
        List removed = new ArrayList(secondaryNames);
        List added = new ArrayList(realSecondaryNames);
        String schemaName = oldState.getCurrentSchemaName();
        TableElement primaryTable = oldState.getCurrentPrimaryTable();
        Iterator iterator = null;

        // Remove what secondary tables are not needed.
        removed.removeAll(realSecondaryNames);
        iterator = removed.iterator();
        while (iterator.hasNext()) {
            oldState.removeSecondaryTable((String)iterator.next());
        }

        // Add the needed secondary tables.
        added.removeAll(secondaryNames);
        iterator = added.iterator();
        while (iterator.hasNext()) {
            String tableName = (String)iterator.next();

            oldState.addSecondaryTable(TableElement.forName(NameUtil.getAbsoluteTableName(schemaName, tableName)));
            PairState emptyState = oldState.editSecondaryTable(tableName).getPairState();
            emptyState.setColumnPairs(newState.getCurrentStateForTable(primaryTable, tableName).getPairState().getColumnPairs());
        }
    }
    }

    //**********************************************************************
    // unmapInverseRelationship
    //**********************************************************************
    private final void unmapInverseRelationship(final RelationshipElement rel, final TableRow row) {
    // Runs after this side's mapping has been cleared, so the derived inverse states are computed
    // from the emptied relationship.
    updateInverseRelationshipMapping(rel, row);

}


    //**********************************************************************
    // unmapRelationship
    //**********************************************************************
    private final void unmapRelationship(TableRow tablerow) {

    // Same pattern as a simple field: unmapping is tried on a clone, and the live state is cleared
    // only after the warning is accepted. The row label is set directly, without setValueAt, so
    // this raises no table event.
    RelationshipElement relation = (RelationshipElement)tablerow.getField();
    FieldHolderState oldstate = tablerow.getState();
    FieldHolderState newstate = (FieldHolderState)oldstate.clone();


        MappingStrategy strategy =  new MappingStrategy(mappingContext.getBrandedBundle("com.sun.jdo.api.persistence.mapping.core.Bundle"));//NOI18N

    newstate.clearFieldMapping(relation);
        if (Util.checkForWarning(strategy.prepareAttach(oldstate, newstate))) {
            oldstate.clearFieldMapping(relation);
        unmapInverseRelationship(relation, tablerow);
            tablerow.setMapping(new DBListElement(mappingContext.getString("VALUE_unmapped_relationship")));
            applyChanges();
        }
    }


    //**********************************************************************
    // replaceHolderState
    //**********************************************************************
    private final void replaceHolderState(FieldHolderState newState) {
    // Every row of one bean must share the class's holder state; this keeps that true after a
    // dialog returns a new state. Since TableRow stores FieldHolderState, only a row with a null
    // state is skipped.
    stateObject.setFieldHolderState(newState);

    for (int row = 0, n = mappingTable.getRowCount(); row < n; row++) {
        TableRow tablerow = (TableRow)mappingTableModel.getValueAt(row, COLUMN_FIELD_NAME);
        AbstractState lOldState = tablerow.getState();
        if ((lOldState instanceof FieldHolderState) && (newState instanceof FieldHolderState))
        {
            tablerow.setState(newState);
        }
    }
    }


    //**********************************************************************
    // createRelationshipMapping
    //**********************************************************************
    private final DBListElement createRelationshipMapping(final RelationshipElement relation, final FieldHolderState state) {
    // Produces only a label: no columns, or a null list, gives the unmapped-relationship text, and
    // one or more columns gives the mapped text.
    List columns = state.getCurrentMapping(relation);
    int count = columns != null ? columns.size(): 0;
    return new DBListElement(count == 0 ? mappingContext.getString("VALUE_unmapped_relationship") : mappingContext.getString("VALUE_mapped_relationship"));
    }


    //**********************************************************************
    // updateMapping
    //**********************************************************************
    private final void updateMapping(TableRow tablerow, DBListElement mapping, int row) {
    // setValueAt fires an UPDATE on the mapping column, which calls eventMappingTableChanged and
    // installs the row's state as the bean's state, unless the table listener is muted.
    tablerow.setMapping(mapping);
    mappingTableModel.setValueAt(tablerow, row, COLUMN_MAPPING);
    }

    //**********************************************************************
    // isTableListenerDisabled
    //**********************************************************************
    private final boolean isTableListenerDisabled() {
    return tableListenerDisabled;
    }


    //**********************************************************************
    // setTableListenerDisabled
    //**********************************************************************
    private final void setTableListenerDisabled(boolean disable) {
    tableListenerDisabled = disable;
    }


    //**********************************************************************
    // getFetchGroupName
    //**********************************************************************
    private final String getFetchGroupName(int constant) {
    // Constant 0 is none, 1 is default, n above 1 is hierarchical level n - 1, and negative n is
    // independent group -n. For example, 4 formats level 3 and -2 formats independent group 2.
    // These branches cover every int.
    int groupDefault = 1;
    MessageFormat levelPrefix = new MessageFormat(mappingContext.getString("VALUE_hierarchical"));
    MessageFormat independentPrefix = new MessageFormat(mappingContext.getString("VALUE_independent"));

    if (constant == 0) {
        return mappingContext.getString("VALUE_none");
    } else if (constant == groupDefault) {
        return mappingContext.getString("VALUE_default");
    } else if (constant > groupDefault) {
        return levelPrefix.format(new Object[] {new Integer(constant - groupDefault)});
    } else if (constant <= -1) {
        return independentPrefix.format(new Object[] {new Integer((-1) * constant)});
    }

    return null;
    }

    //**********************************************************************
    // getLargestGroups
    //**********************************************************************
    private final int[] getLargestGroups(FieldHolderState holderState) {
    // Returns the highest positive group, never below 1, and the lowest negative group, never
    // above 0. Fields without a group count as 0. For example, groups null, 1, 3 and -2 give [3,
    // -2].
    PersistenceClassElement classElement = holderState.getPersistenceClassElement();
    int largestLevel = 1;
    int largestIndependent = 0;
    if (classElement != null) {
        PersistenceFieldElement fields[] = classElement.getFields();
        int count = (fields != null ? fields.length : 0);
        for (int i = 0; i < count; i++) {
            Integer fetchGroup = holderState.getFetchGroup(fields[i]);
            int testLevel = ((fetchGroup != null) ? fetchGroup.intValue() : 0);
            if (testLevel > largestLevel) {
                largestLevel = testLevel;
            }
            if (testLevel < largestIndependent) {
                largestIndependent = testLevel;
            }
        }
    }
    return new int[] {largestLevel, largestIndependent};
    }

    //**********************************************************************
    // getConstants
    //**********************************************************************
    private final int[] getConstants(FieldHolderState holderState) {
    // The array holds 0, then 1 up to the largest level plus one, then -1 down to the smallest
    // independent group minus one. For [3, -2]: levels 1..4 and groups -1..-3 give length 4 + 3 +
    // 1 = 8, namely [0, 1, 2, 3, 4, -1, -2, -3].
    int[] largestGroups = getLargestGroups(holderState);
    int largestLevel = largestGroups[0] + 1;//added one...so that there is a level for unused fetch group
    int largestIndependent = largestGroups[1] - 1;//subtracted one...so that there is a level for unused fetch group
    int[] constants = new int[largestLevel + (-1)*largestIndependent + 1];//added an extra 1 for zero

    constants[0] = 0;//zero is none
    int level = 1;
    for (; level <= largestLevel; level++) {
        constants[level] = level;
    }
    for (level = -1; level >= largestIndependent; level--) {
        constants[(-1)*level + largestLevel] = level;
    }

    return constants;
    }

    //**********************************************************************
    // getNames
    //**********************************************************************
    private final String[] getNames(int[] constants) {
    // Builds names parallel to the constants, index by index, so a chosen name can be mapped back
    // to its constant. A null array gives an empty result.
    int count = constants != null ? constants.length : 0;
    String[] names = new String[count];
    for (int i = 0; i < count; i++) {
        names[i] = getFetchGroupName(constants[i]);
    }
    return names;
    }


    //**********************************************************************
    // databasePrimaryTableComboBoxItemStateChanged
    //**********************************************************************
    private void databasePrimaryTableComboBoxItemStateChanged(ItemEvent evt) {
    // Muted events are dropped, and of the deselect and select pair only the select is handled.
    // The table is the first element of a DBListElement selection; for any other item newTable
    // stays null.
    if (!areListenersDisabled()) {
        if (ItemEvent.SELECTED == evt.getStateChange()) {
                Object lSelectedObj = databasePrimaryTableComboBox.getModel().getSelectedItem();
                TableElement newTable = null;

                if (lSelectedObj == null) {
                    return;
            }
                if (lSelectedObj != null && lSelectedObj instanceof DBListElement) {
                    newTable = (TableElement) ((DBListElement)lSelectedObj).getFirstElement();
            }

            // A rejected table reloads the combo, restoring the previous selection. An accepted
            // one rebuilds default mappings and then the table, with inverse relationships updated
            // before or after the rebuild as the existing comments describe.
            if (!setSelectedTable(newTable)) {
                loadPrimaryTableInfo();
            } else {
                    boolean newTableIsNull = (newTable == null);
                // Each time a primary table is explicitly changed, default mapping information also has to be recreated.
                stateObject.getFieldHolderState().addDefaultMapping();
                // When switching from a concrete table to no table, inverse relationship mappings are
                // updated before the table is rebuilt.
                if (newTableIsNull) {
                    updateInverseRelationshipMappings();
                }
                buildMappingTable();
                // When switching to a concrete table, inverse relationship mappings are
                // updated after the table is rebuilt.
                if (!newTableIsNull) {
                    updateInverseRelationshipMappings();
                }
            }

        }
    }
    }


    //**********************************************************************
    // unmapButtonActionPerformed
    //**********************************************************************
    private void unmapButtonActionPerformed(ActionEvent evt) {
    // Runs only after the user accepts the warning, and commits a pending edit first. Each row's
    // mapping is cleared on the bean's holder state and its label reset, and relationship rows
    // also clear their inverses. applyChanges runs only when the table had rows.
    if (!Util.checkForWarning(bundle.getString("BMP_unmap_warning"))) {//NOI18N
            return;
        }
    if (mappingTable.isEditing()) {
            mappingTable.editingStopped(new javax.swing.event.ChangeEvent(this));
        }

    int n = mappingTable.getRowCount();
    for (int i = 0; i < n; i++) {
        TableRow tablerow = (TableRow)mappingTableModel.getValueAt(i, COLUMN_FIELD_NAME);
        boolean isRelationship = tablerow.isRelationship();

        FieldHolderState state = stateObject.getFieldHolderState();
        PersistenceFieldElement field = tablerow.getField();

        state.clearFieldMapping(field);
        updateMapping(tablerow, new DBListElement(isRelationship ? mappingContext.getString("VALUE_unmapped_relationship") : mappingContext.getString("VALUE_unmapped_field")), i);

        if (isRelationship) {
            unmapInverseRelationship((RelationshipElement)field, tablerow);
        }
        repaint();
    }
        if (n > 0) {
            applyChanges();
        }
    }


    //**********************************************************************
    // automapButtonActionPerformed
    //**********************************************************************
    private void automapButtonActionPerformed(ActionEvent evt) {
    // Simple fields take their default column when one exists. Relationships take their default
    // state when setCurrentMapping accepts it, and their inverses are updated. Rows without a
    // candidate keep their mapping, and applyChanges runs only if at least one row changed.
    if (!Util.checkForWarning(bundle.getString("BMP_map_warning"))) {//NOI18N
            return;
        }

    if (mappingTable.isEditing()) {
            mappingTable.editingStopped(new javax.swing.event.ChangeEvent(this));
        }

    int mapped = 0;
    FieldHolderState state = stateObject.getFieldHolderState();
    for (int i = 0, n = mappingTable.getRowCount(); i < n; i++) {
        TableRow tablerow = (TableRow)mappingTableModel.getValueAt(i, COLUMN_FIELD_NAME);
        PersistenceFieldElement field = tablerow.getField();

            if (tablerow.isSimpleField()) {
            ColumnElement candidate = state.getDefaultMapping(field);
                if (candidate != null) {
                state.setCurrentMapping(field, candidate);
                    updateMapping(tablerow, new DBListElement(candidate, true, mappingContext.getString("VALUE_unmapped_field")), i);
                mapped++;
            }
        } else {
            RelationshipElement rel = (RelationshipElement)field;
                boolean hasCandidate = state.setCurrentMapping(rel, RelationshipState.getDefaultStateForField(state, rel));
                if (hasCandidate) {
                DBListElement mapping = createRelationshipMapping(rel, tablerow.getState());
                updateMapping(tablerow, mapping, i);
                updateInverseRelationshipMapping(rel, tablerow);
                mapped++;
            }
        }
    }

        // Done, were there any changes?
        if (mapped > 0) {
            applyChanges();
    }
    repaint();
    }


    //**********************************************************************
    // advSettingButtonActionPerformed
    //**********************************************************************
    private void advSettingButtonActionPerformed(ActionEvent evt) {
        // The dialog title combines the jar display name and the bean name. In generation mode
        // only the consistency level is edited, and it is applied only when the dialog is
        // confirmed with a different value.
        String title = MessageFormat.format(bundle.getString("ADV_title"), new Object[]//NOI18N
                                            {infoHelper.getEjbJarDisplayName(), currentBeanName});
         if (mode == TABLE_GENERATION_MODE) {
             ConsistencyLevelPanel cLevel = new ConsistencyLevelPanel(mappingContext);
             int val = tableStateObject.getConsistencyLevel();
             cLevel.setConsistencyLevel(val);
             if (cLevel.showAsDialog(title)) {
                 if (cLevel.getConsistencyLevel() != val) {
                     tableStateObject.setConsistencyLevel(cLevel.getConsistencyLevel());
                     applyChanges();
                 }
             }
         } else { // TABLE_MAPPING_MODE
            // AdvancedSettingsPanel edits stateObject directly, so clones of the class and table
            // states are taken before it opens. On cancel they are put back into the cache and
            // made current, discarding the dialog's edits.
            ClassState origStateObject = (ClassState)stateObject.clone();
            TableState origTableState = (TableState)stateObject.getTableState().clone();
            AdvancedSettingsPanel asp = new AdvancedSettingsPanel(mappingContext, infoHelper, stateObject);
            asp.setSchemaFiles(dbSchemaFiles);

            if (!asp.showAsDialog(title)) {
                origStateObject.setTableState(origTableState);
                //Update class state table to specified class state, and associated table state and field holder state
                classStateTable.put(currentBeanName, origStateObject);
                stateObject = origStateObject;
            }
            else {
                // A schema chosen in the dialog where none existed before gets default table and
                // field mappings, and the combo is enabled so a table can be picked.
                if (StringHelper.isEmpty(origTableState.getCurrentSchemaName()) && !StringHelper.isEmpty(stateObject.getTableState().getCurrentSchemaName())) {
                    setDefaultTableMapping(stateObject, stateObject.getTableState());
                    databasePrimaryTableComboBox.setEnabled(true);
                }
                applyChanges();
            }
            if (mappingTable.isEditing()) {
                mappingTable.editingStopped(new javax.swing.event.ChangeEvent(this));
            }
            buildMappingTable();
            // The pointer is refreshed after the rebuild because the dialog, or the restore on
            // cancel, may have replaced the table state that loadPrimaryTableInfo is about to
            // read.
            tableStateObject = stateObject.getTableState();

            // Update relationship definitions
            updateInverseRelationshipMappings();
            loadPrimaryTableInfo();
        }
    }

    //**************************************************************************
    // setStateObject                                                       BeanMappingPanel
    //**************************************************************************
    /**
    * @param state is a ClassState or null
    */
    private void setStateObject(ClassState state, String beanName) {
        // The listener is removed from the previous class first, so changes to a bean no longer
        // shown do not trigger a redisplay. A null state shows an empty table and clears the
        // combo. A state without a MappingClassElement is logged and ignored, leaving the panel as
        // it was.
        if (stateObject != null) {
            MappingClassElement oldMce = stateObject.getMappingClassElement();
            if (oldMce != null) {
                oldMce.removePropertyChangeListener(fieldChangedListener);
            }
        }

        if (state == null) {
            stateObject = null;
            buildMappingTable();
            tableStateObject = null;
            loadPrimaryTableInfo();
            return;
        }

        MappingClassElement mce = state.getMappingClassElement();
        if (mce == null) {
            mappingContext.getLogger().fine("NO Mapping Class Element for ClassState" );//NOI18N
            return;
        }

        // stateObject and tableStateObject are set before the rebuild, because buildMappingTable
        // and loadPrimaryTableInfo both read them.
        mce.addPropertyChangeListener(fieldChangedListener);
        stateObject = state;
        tableStateObject = stateObject.getTableState();

        // Now we will rebuild the table and load primary table info
        buildMappingTable();
        loadPrimaryTableInfo();
        }

    //**************************************************************************
    // Nested Class    MappingCellEditor
    //**************************************************************************
    private final class MappingCellEditor
        extends ComboBoxTableCellEditor
    {

        /**
         * Column choices built by createCellEditors. getEditorComponent places them between the
         * fixed entries for simple fields.
         */
        private DBListElement[] elements;

        public MappingCellEditor(final DBListElement[] list,
                                 final ListCellRenderer customRenderer) {
            super(list, customRenderer);
            elements = list;
        }

        /**
         * Always returns the row, so the cell keeps its TableRow and the resulting setValueAt
         * spreads its state. Choosing the current-mapping entry or the mapping already shown
         * changes nothing. The dialog entries open a dialog. Any other choice sets a simple
         * field's column or, for a relationship, where only the unmapped entry remains, unmaps it.
         */
        public Object getCellEditorValue() {
            Object mapping = super.getCellEditorValue();
            String stringValue = mapping.toString();
            TableRow tablerow = getCurrentTableRow();

            if (stringValue.equals(mappingContext.getString("VALUE_current_mapping"))
                    || mapping.equals(tablerow.getMapping()))
            {
                return getInitialValue();
            } else if (
                       stringValue.equals(mappingContext.getString("VALUE_map_to_multiple"))
                       || stringValue.equals(mappingContext.getString("VALUE_map_to_relationship")))
            {
                launchMappingDlg();
            } else {
                if (tablerow.isSimpleField()) {
                    if (mapping instanceof DBListElement) {
                        updateSimpleFieldMapping( getCurrentTableRow(),
                                                  (DBListElement) mapping);
                    }
                } else {
                     unmapRelationship(tablerow);
                     }
                 }
            return tablerow;
            }

        /**
         * Items are rebuilt for each row. A relationship gets unmapped, then current mapping when
         * columns exist, then the relationship dialog. A simple field gets unmapped, all columns,
         * then the multiple dialog; with two or more columns the current-mapping entry goes at
         * index 1, and a single invalid column goes, with its icon, at index 0.
         */
        public Component getEditorComponent(final JTable table, Object object,
                                            final boolean isSelected, final int row, final int column)
        {
               JComboBox editor = getComboBox();
               Icon illegalIcon = Util.getIllegalIcon();

               editor.removeAllItems();
               TableRow tablerow = (TableRow)object;
               final FieldHolderState holderState = tablerow.getState();
               final PersistenceFieldElement field = tablerow.getField();
               FieldState fieldState = holderState.getCurrentStateForField(field);
               boolean illegal = (fieldState != null) && fieldState.hasInvalidMapping();
               List columns = holderState.getCurrentMapping(field);
               int count = columns != null ? columns.size() : 0;

               if (tablerow.isRelationship()) {
                object = new DBListElement(mappingContext.getString("VALUE_unmapped_relationship"));
                editor.addItem(object);

                   if (count > 0) {
                       String mappedRelationship = mappingContext.getString("VALUE_current_mapping");
                       object = illegal ? new IconWrapper(mappedRelationship, illegalIcon) : new DBListElement(mappedRelationship);
                       editor.addItem(object);
                }
                editor.addItem(mappingContext.getString("VALUE_map_to_relationship"));
               } else {
                object = new DBListElement(mappingContext.getString("VALUE_unmapped_field"));
                editor.addItem(object);

                   if (count > 1) {
                       String multiValue = mappingContext.getString("VALUE_current_mapping");
                       object = illegal ? new IconWrapper(multiValue, illegalIcon) : new DBListElement(multiValue);
                       editor.insertItemAt(object, 1);
                } else if ((count == 1) && illegal)
                   {
                       object = new IconWrapper(columns.get(0).toString(), illegalIcon);
                       editor.insertItemAt(object, 0);
                }

                DBListElement mapping = tablerow.getMapping();
                for (int i = 0; i < elements.length; i++) {
                    editor.addItem(elements[i]);
                    // With exactly one valid column, the matching column entry becomes the initial
                    // selection. Otherwise the selection stays on the entry chosen above, such as
                    // unmapped or current mapping.
                    if ((count == 1) && elements[i].equals(mapping)) {
                        object = elements[i];
                    }
                }
                editor.addItem(mappingContext.getString("VALUE_map_to_multiple"));
               }

            return super.getEditorComponent(table, object, isSelected, row, column);
            }

        private final TableRow getCurrentTableRow() {
               return (TableRow)getInitialValue();
            }
        }


    //**************************************************************************
    // Nested Class    TypeCellEditor
    //**************************************************************************
    private final class TypeCellEditor extends DefaultCellEditor
    {

    /**
     * currentSel is the TableRow being edited. The editor is a button, so the cell is never edited
     * as text; the dialog does the editing.
     */
    Object currentSel = null;
    JButton editor;

    public TypeCellEditor() {
        super(new javax.swing.JTextField());
        ActionListener typeListener = new ActionListener() {
                // typeLaunching prevents a second dialog from opening while one is already
                // showing.
                boolean typeLaunching = false;
                public final void actionPerformed(ActionEvent evt) {
                    String fieldName = "";
                    if (!typeLaunching) {
                        typeLaunching = true;
                        // The type cell is editable only when getTypeName(false) gives an SQL
                        // type, which needs a single resolvable column, so a column element is
                        // expected here.
                        ColumnElement ce = ((TableRow)currentSel).getColumnElement();
                        fieldName = ((TableRow)currentSel).getField().toString();
                        TypeColumnEditor tce = new TypeColumnEditor(ce, infoHelper, currentBeanName, fieldName);
                        String title = MessageFormat.format(bundle.getString("TCE_Title"), new Object[]//NOI18N
                                                            {(new StringBuffer()).append(infoHelper.getEjbJarDisplayName()).append(".").append(currentBeanName).append(".").append(fieldName).toString()});//NOI18N
                    tce.showAsDialog(title);
                        typeLaunching = false;
                    }
                }
            };
        editor = new JButton();
        editor.addActionListener(typeListener);
        editor.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent evt) {
                    eventButtonActionPerformed();
                }
            });
            // A single click starts editing, so one click on the type cell presses the button and
            // opens the dialog.
            setClickCountToStart(1);
        }

    protected void eventButtonActionPerformed() {
        stopCellEditing();
    }

    /**
     * The row is returned unchanged, because TypeColumnEditor works on the column element itself
     * rather than through the cell value.
     */
    public Object getCellEditorValue() {
        return currentSel;
    }

    public Object setCellEditorValue() {
        return currentSel;
    }

    public Component getTableCellEditorComponent(JTable table, Object object, boolean isSelected, int row, int column) {
        currentSel = object;
        String label = ((TableRow)object).getTypeName(false);
        editor.setText(label);

        return editor;
    }

    }


    //**************************************************************************
    // Nested Class FetchGroupCellEditor
    //**************************************************************************
    private final class FetchGroupCellEditor
        extends ComboBoxTableCellEditor
    {

      /**
       * Parallel arrays rebuilt for each edited row, so a name chosen in the combo can be turned
       * back into its constant.
       */
      private int[] constants;
      private String[] names;

      public FetchGroupCellEditor(final String[] allNames,
                                  final ListCellRenderer customRenderer) {
          super(allNames, customRenderer);
          names = allNames;
          }

      private String[] setupConstants(TableRow tableRow) {
          constants = getConstants(tableRow);
          names = getNames(constants);
          return names;
          }

      /**
       * Constants are recomputed before the lookup, because edits to other rows may have changed
       * the largest groups. For example, choosing the default name stores constant 1. applyChanges
       * runs for every String value, even when the value did not change.
       */
      public Object getCellEditorValue() {
          Object fgValue = super.getCellEditorValue();
          TableRow tablerow = getCurrentTableRow();

          if ((fgValue instanceof String) && (fgValue != null)) {
              PersistenceFieldElement field = tablerow.getField();
              setupConstants(tablerow);
              for (int i = 0; i < constants.length; i++) {
                  if (names[i].equals(fgValue)) {
                  tablerow.getState().setFetchGroup(field, constants[i]);
              }
          }
              applyChanges();
          }

          return tablerow;
          }


      /**
       * The current group, with null counted as 0 (none), picks the initial selection among the
       * recomputed names.
       */
      public Component getEditorComponent(final JTable table, Object object, final boolean isSelected, final int row, final int column) {
              JComboBox editor = getComboBox();
              editor.removeAllItems();

              TableRow tablerow = (TableRow)object;
              Integer fetchGroup = tablerow.getState().getFetchGroup(tablerow.getField());
          int testLevel = ((fetchGroup != null) ? fetchGroup.intValue() : 0);

              setupConstants(tablerow);
              for (int i = 0; i < constants.length; i++) {
                  editor.addItem(names[i]);
              if (constants[i] == testLevel) {
                  object = names[i];
              }
          }

              return super.getEditorComponent(table, object, isSelected, row, column);
          }

      private int[] getConstants(TableRow tablerow) {
          return BeanMappingPanel.this.getConstants(tablerow.getState());
          }

      private final TableRow getCurrentTableRow() {
          return (TableRow)getInitialValue();
          }
      }


    //**********************************************************************
    // Nested Class    TableRow
    //**********************************************************************
    private final class TableRow
    {
        /**
         * The field is fixed for the row's lifetime, while the holder state and the displayed
         * mapping are replaced as edits are applied.
         */
        private final PersistenceFieldElement field;
        private FieldHolderState state;
        private DBListElement mapping;
        private final boolean isRelationship;

    TableRow(PersistenceFieldElement aField, FieldHolderState aState, DBListElement mapping) {
        field = aField;
        state = aState;
            this.mapping = mapping;
            isRelationship = (field instanceof com.sun.jdo.api.persistence.model.jdo.RelationshipElement);
    }

        final DBListElement getMapping() {
            return mapping;
    }

        final void setMapping(DBListElement mapping) {
            this.mapping = mapping;
    }

        final PersistenceFieldElement getField() {
            return field;
    }

    final FieldHolderState getState() {
        return state;
    }

    final void setState(FieldHolderState newState) {
        state = newState;
        }

    final boolean isRelationship() {
        return isRelationship;
        }

    final boolean isSimpleField() {
        return !isRelationship();
    }

    public String toString() {
        PersistenceFieldElement field = getField();
        return (field != null) ? field.toString() : super.toString();
        }

    /**
     * Returns a column only for a simple field mapped to exactly one column that resolves in its
     * table state. Every other case returns null.
     */
    public ColumnElement getColumnElement() {
        ColumnElement ce = null;
            // Only a simple field mapped to a single column has a column element.
            if (isSimpleField()) {
                PersistenceFieldElement field = getField();
                FieldHolderState holderState = getState();
                List columns = holderState.getCurrentMapping(field);

                if ((columns == null) || (columns.size() == 0)) {
                    ce = null;
                } else if (columns.size() == 1) {
                    String columnName = (String)columns.get(0);
                    TableState tableState = holderState.getTableState();
                    ce = tableState.getColumn(columnName);

                    return ce;
                } else {
                    return null;
                }
            }
            return null;
    }

    /**
     * Returns an empty string for an unmapped field and the multi-column label for two or more
     * columns. A single column gives its SQL type name, optionally with a size, and an unresolved
     * single column falls through to the relationship label.
     */
    public String getTypeName(boolean includeValue) {
        String typeName = "";
        if (isSimpleField()) {
                    PersistenceFieldElement field = getField();
                    FieldHolderState holderState = getState();
                    List columns = holderState.getCurrentMapping(field);
                    if ((columns == null) || (columns.size() == 0)) {
                        return typeName;
                    }
                    else if (columns.size() == 1) {
                        String columnName = (String)columns.get(0);
                        TableState tableState = holderState.getTableState();
                      ColumnElement ce = tableState.getColumn(columnName);

                if (ce != null) {
                        int type = ce.getType();
                        typeName = SQLTypeUtil.getSqlTypeString(type);
                        // Append the length, or the precision and scale, if requested.
                        if (includeValue) {
                            if (MappingGenerator.SQLTypeUtil.hasLength(type)) {
                                Integer lengthInt = ce.getLength();
                                if (lengthInt != null) {
                                    typeName = new StringBuffer().append(typeName).append("(").append(lengthInt).append(")").toString();//NOI18N
                                }
                            } else {
                                Integer precisionInt = null;
                                Integer scaleInt = null;
                                if (MappingGenerator.SQLTypeUtil.hasPrecision(type)) {
                                    precisionInt = ce.getPrecision();
                                }
                                if (MappingGenerator.SQLTypeUtil.hasScale(type)) {
                                    scaleInt = ce.getScale();
                                }
                                if ((precisionInt != null) && (scaleInt != null)) {
                                    typeName = new StringBuffer().append(typeName).append("(").append(precisionInt).append(",").append(scaleInt).append(")").toString();//NOI18N
                                } else if ((precisionInt != null) && (scaleInt == null)) {
                                    typeName = new StringBuffer().append(typeName).append("(").append(precisionInt).append(")").toString();//NOI18N
                                }
                            }
                        }
                        return typeName;
                    }
                }
                    else {
                        return bundle.getString("BMP_multi_column_type");//NOI18N
                    }
            }
        return bundle.getString("BMP_relations_type");//NOI18N
            }
        }

}
