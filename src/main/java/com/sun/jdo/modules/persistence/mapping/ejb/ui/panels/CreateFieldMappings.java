/*
 * Shows a modal dialog where the user either generates database tables from the CMP beans or maps
 * those beans onto a database schema file chosen from the jar. The caller builds the panel, fills
 * the schema list with setSchemaFiles, then calls showAsDialog. When the dialog appears, a
 * component listener builds one ClassState per bean name and may warn the user, who can cancel the
 * dialog at that point. If the user presses OK, either SunOneUtilsCMP generates the mapping and
 * stores the generation settings, or the chosen schema is loaded and default tables and field
 * mappings are assigned in three passes over the class states. The fields classStateList,
 * noSchemaInJar and continueNeeded carry state between these steps, and callers read it afterwards
 * through the public getters.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.core.TableState;
import com.sun.jdo.api.persistence.mapping.ejb.EJBInfoHelper;
import com.sun.jdo.api.persistence.model.Model;
import com.sun.jdo.api.persistence.model.jdo.PersistenceClassElement;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;
import com.sun.jdo.modules.persistence.mapping.core.util.Util;
import com.sun.jdo.modules.persistence.mapping.ejb.util.SunOneUtilsCMP;
import com.sun.jdo.spi.persistence.utility.StringHelper;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.netbeans.modules.dbschema.SchemaElement;
import org.netbeans.modules.dbschema.TableElement;
import org.netbeans.modules.dbschema.util.NameUtil;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * After showAsDialog returns, callers read the outcome: getModifiedClassStateList gives the class
 * states mapped to the schema, isGenerateTableSelected tells which option was taken, and
 * isContinueNeeded is true only when OK was pressed but the input failed validation.
 */
public class CreateFieldMappings extends JPanel {

    private static final ResourceBundle bundle =
        NbBundle.getBundle(CreateFieldMappings.class);
    /**
     * These two values and the context's branding suffix form the candidate list passed to
     * addDefaultTableMapping when a default table is matched to each class.
     */
    private static final String BEAN_SUFFIX1 = "bean";      // NOI18N
    private static final String BEAN_SUFFIX2 = "eb";        // NOI18N
    /**
     * Despite its name, this holds a localized prompt. It is the first schema combo entry, and
     * while it is selected, showAsDialog treats the choice as "no schema chosen" (compared with
     * equals).
     */
    private static final String EMPTY_STRING =
                                bundle.getString("CFM_choose_schema");

    private MappingContext mappingContext;
    private Model model;
    private EJBInfoHelper infoHelper;
    private String cmpResourceJndiName;
    private List beansList;
    private List classStateList;
    /**
     * Set to true by setSchemaFiles when there are no schema files, and by needWarning when class
     * states cannot be built. While true, the schema combo stays disabled and the map-to-schema
     * path fails validation.
     */
    private boolean noSchemaInJar;

    /**
     * Reset at the start of each showAsDialog and set to true only on its validation-error paths.
     */
    private boolean continueNeeded = false;
    /**
     * These are display strings. getVendorName turns the selected one into the upper-case token
     * handed to mapping generation.
     */
    private String [] dbVendorNames = {
        "DB2",          // NOI18N
        "Generic SQL92",   // NOI18N
        "MSSQL",        // NOI18N
        "Oracle",       // NOI18N
        "PointBase",    // NOI18N
        "Sybase"        // NOI18N
    };

    /**
     * Must equal one of the dbVendorNames entries exactly, or setSelectedItem in initComponents
     * will not select it.
     */
    private final String DEFAULT_VENDOR_NAME = "PointBase";     // NOI18N

    // Variables declaration - do not modify
    private ButtonGroup buttonGroup1;
    private JComboBox dbSchemaComboBox;
    private JLabel dbSchemaLabel;
    private JRadioButton generateTableRButton;
    private JCheckBox generateUnique;
    private JLabel jLabel1;
    private JTextArea jTextArea1;
    private JRadioButton mapToDbRButton;
    private JComboBox vendorComboBox;
    // End of variables declaration

    /** Creates new form CreateFieldMappings */
    public CreateFieldMappings(MappingContext mappingContext,
                               EJBInfoHelper infoHelper,
                               String cmpResourceJndiName,
                               List beansList) {

        // The model is read from the mapping context before any components exist. initComponents
        // must run before generateUnique is used a few lines below.
        this.mappingContext = mappingContext;
        this.model = this.mappingContext.getModel();
        this.infoHelper = infoHelper;
        this.cmpResourceJndiName = cmpResourceJndiName;
        this.beansList = beansList;
        initComponents();

        initAccessibility();
        HelpCtx.setHelpIDString(this, bundle.getString("HelpID_Create_Field_Mappings")); // NOI18N
        // The checkbox starts from the stored "use-unique-table-names" schema generator property,
        // so an earlier choice is shown again.
        if (SunOneUtilsCMP.isSchemaGeneratorProperty(
                this.infoHelper, "use-unique-table-names")) { // NOI18N
            this.generateUnique.setSelected(true);
        } else {
            this.generateUnique.setSelected(false);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        this.buttonGroup1 = new ButtonGroup();
        this.jTextArea1 = new JTextArea();
        this.generateTableRButton = new JRadioButton();
        this.mapToDbRButton = new JRadioButton();
        this.dbSchemaLabel = new JLabel();
        this.dbSchemaComboBox = new JComboBox<>();
        this.generateUnique = new JCheckBox();
        this.jLabel1 = new JLabel();
        this.vendorComboBox = new JComboBox<>(dbVendorNames);
        this.vendorComboBox.setSelectedItem(DEFAULT_VENDOR_NAME);

        // Grid rows from top to bottom: 0 the message text, 1 the generate option, 2 the
        // unique-names checkbox, 3 and 4 the vendor label and combo, 5 the map-to-schema option, 6
        // and 7 the schema label and combo.
        setLayout(new GridBagLayout());

        // The read-only, word-wrapped text area takes the label background and font so the message
        // reads as plain label text across several lines.
        this.jTextArea1.setBackground((Color) UIManager.getDefaults().get("Label.background")); // NOI18N
        this.jTextArea1.setColumns(50);
        this.jTextArea1.setEditable(false);
        this.jTextArea1.setFont(UIManager.getFont ("Label.font")); // NOI18N
        this.jTextArea1.setLineWrap(true);
        this.jTextArea1.setRows(4);
        this.jTextArea1.setText(bundle.getString("CFM_MSG_1")); // NOI18N
        this.jTextArea1.setWrapStyleWord(true);
        this.jTextArea1.setMinimumSize(new Dimension(450, 60));
        this.jTextArea1.setPreferredSize(new Dimension(550, 100));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weighty = 2.0;
        gridBagConstraints1.insets = new Insets(14, 10, 10, 10);
        add(this.jTextArea1, gridBagConstraints1);

        this.generateTableRButton.setFont(new Font("Dialog", Font.PLAIN, 12)); // NOI18N
        this.generateTableRButton.setMnemonic(bundle.getString("CFM_LBL_Mnemonic_generate_table").trim().charAt(0)); // NOI18N
        // The generate option is selected from the start. That is why the schema combo below
        // starts disabled while the checkbox and vendor combo stay enabled.
        this.generateTableRButton.setSelected(true);
        this.generateTableRButton.setText(bundle.getString("CFM_LBL_generate_table")); // NOI18N
        this.generateTableRButton.setToolTipText(bundle.getString("CFM_TT_generate_table")); // NOI18N
        this.buttonGroup1.add(this.generateTableRButton);
        // The ButtonGroup lets only one radio button be selected. Each listener acts only when its
        // own button becomes selected, so the matching deselect events do nothing.
        this.generateTableRButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                generateTableRButtonItemStateChanged(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(5, 10, 5, 0);
        add(this.generateTableRButton, gridBagConstraints1);

        this.mapToDbRButton.setFont(new Font("Dialog", Font.PLAIN, 12)); // NOI18N
        this.mapToDbRButton.setMnemonic(bundle.getString("CFM_LBL_Mnemonic_map_to_table").trim().charAt(0)); // NOI18N
        this.mapToDbRButton.setText(bundle.getString("CFM_LBL_map_to_table")); // NOI18N
        this.mapToDbRButton.setToolTipText(bundle.getString("CFM_TT_map_to_table")); // NOI18N
        this.buttonGroup1.add(this.mapToDbRButton);
        this.mapToDbRButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                mapToDbRButtonItemStateChanged(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(10, 10, 0, 0);
        add(this.mapToDbRButton, gridBagConstraints1);

        this.dbSchemaLabel.setDisplayedMnemonic(bundle.getString("CFM_LBL_Mnemonic_schema_files").trim().charAt(0)); // NOI18N
        this.dbSchemaLabel.setFont(new Font("Dialog", Font.PLAIN, 12)); // NOI18N
        this.dbSchemaLabel.setLabelFor(this.dbSchemaComboBox);
        this.dbSchemaLabel.setText(bundle.getString("CFM_LBL_schema_files")); // NOI18N
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(5, 50, 0, 10);
        add(this.dbSchemaLabel, gridBagConstraints1);

        // Disabled to match the initial generate selection. The map-to-schema listener enables it
        // only when schema files exist.
        this.dbSchemaComboBox.setEnabled(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 7;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(5, 50, 11, 10);
        add(this.dbSchemaComboBox, gridBagConstraints1);

        //create the check box for using unique table name suffix
        this.generateUnique.setMnemonic(
                bundle.getString("TGS_gen_unique_table_name_mn"). // NOI18N
                        trim().charAt(0));
        // This text is read from the package's Bundle by its resource path, not through NbBundle
        // like the other strings.
        this.generateUnique.setText(
            ResourceBundle.getBundle(
                "com/sun/jdo/modules/persistence/mapping/ejb/ui/panels/Bundle").
                getString("TGS_gen_unique_table_name")); // NOI18N
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(0, 50, 5, 0);
        // Indented by a left inset of 50, the same as the vendor and schema controls, so each
        // appears under the option it belongs to.
        add(this.generateUnique, gridBagConstraints1);

        //create the combo.
        this.jLabel1.setDisplayedMnemonic(
            bundle.getString("CF_LBL_Mnemonic_datasource_vendor"). //NOI18N
                    trim().charAt(0));
        this.jLabel1.setLabelFor(this.vendorComboBox);
        this.jLabel1.setText(
            ResourceBundle.getBundle(
                "com/sun/jdo/modules/persistence/mapping/ejb/ui/panels/Bundle").
                getString("CF_LBL_datasource_vendor")); // NOI18N
        this.jLabel1.setToolTipText(
            ResourceBundle.getBundle(
                "com/sun/jdo/modules/persistence/mapping/ejb/ui/panels/Bundle").
            getString("CF_TT_datasource_vendor")); // NOI18N
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(5, 50, 5, 0);
        add(this.jLabel1, gridBagConstraints1);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(0, 50, 10, 0);
        add(this.vendorComboBox, gridBagConstraints1);
    }//GEN-END:initComponents

    private void mapToDbRButtonItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_mapToDbRButtonItemStateChanged
        // Choosing the map-to-schema option enables the schema combo only when schema files were
        // supplied. It disables the controls that matter only for table generation.
        if (this.mapToDbRButton.isSelected()) {
            if (!noSchemaInJar) {
                this.dbSchemaComboBox.setEnabled(true);
            }
            this.generateUnique.setEnabled(false);
            this.vendorComboBox.setEnabled(false);
        }
    }//GEN-LAST:event_mapToDbRButtonItemStateChanged

    private void generateTableRButtonItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_generateTableRButtonItemStateChanged
        // Choosing generation again disables schema selection and re-enables the unique-names
        // checkbox and the vendor combo.
        if (this.generateTableRButton.isSelected()) {
            this.dbSchemaComboBox.setEnabled(false);
            this.generateUnique.setEnabled(true);
            this.vendorComboBox.setEnabled(true);
        }
    }//GEN-LAST:event_generateTableRButtonItemStateChanged

    private void initAccessibility() {
        this.getAccessibleContext().setAccessibleDescription(bundle.getString("CFM_MSG_accessibility")); // NOI18N
    }

    /**
     * Call this before showing the dialog. For null or empty input, one message item is appended
     * to the combo and noSchemaInJar is set. Otherwise the given list is sorted in place and shown
     * after the prompt. For example, ["b.dbschema", "a.dbschema"] becomes [prompt, "a.dbschema",
     * "b.dbschema"], with the prompt selected.
     */
    public void setSchemaFiles(List schemaFileNames) {
        if (schemaFileNames == null || schemaFileNames.size() == 0) {
            noSchemaInJar = true;
            this.dbSchemaComboBox.addItem(bundle.getString("CFM_no_schema_in_jar")); // NOI18N
            this.dbSchemaComboBox.setEnabled(false);
        } else {
            noSchemaInJar = false;
            Collections.sort(schemaFileNames);
            Vector comboItems = new Vector();
            comboItems.add(EMPTY_STRING);
            comboItems.addAll(schemaFileNames);
            DefaultComboBoxModel comboModel = new DefaultComboBoxModel(comboItems);
            this.dbSchemaComboBox.setModel(comboModel);
            this.dbSchemaComboBox.setSelectedItem(EMPTY_STRING);
        }
    }

    /**
     * Blocks until the modal dialog closes. Returns true only when OK was pressed and the chosen
     * action finished; cancel, failed generation and invalid input all return false.
     */
    public boolean showAsDialog() {
        continueNeeded = false;
        String title = MessageFormat.format(bundle.getString("CFM_title"),
                                       infoHelper.getEjbJarDisplayName());
        DialogDescriptor desc = new DialogDescriptor(this, title, true,
                NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.CANCEL_OPTION,
                DialogDescriptor.BOTTOM_ALIGN, HelpCtx.findHelp(this), null);
        Dialog mappingDialog = DialogDisplayer.getDefault().createDialog(desc);
        // DisplayWarning runs needWarning when the dialog appears. That call also builds
        // classStateList, which the map-to-schema branch below iterates, so the list exists only
        // after the dialog has been shown.
        mappingDialog.addComponentListener(new DisplayWarning());
        mappingDialog.setVisible(true);
        // Compared by reference with OK_OPTION. Any other closing value falls through to the final
        // else and returns false.
        if (desc.getValue() == DialogDescriptor.OK_OPTION) {
            if (generateTableRButton.isSelected()) {
                // The unique-names choice is saved as a schema generator property before
                // generation runs, so it is stored even if generation fails.
                boolean uniqueTableNames = this.generateUnique.isSelected();
                SunOneUtilsCMP.setSchemaGeneratorProperty(infoHelper,
                        "use-unique-table-names", uniqueTableNames); // NOI18N
                String databaseVendor = getVendorName();
                boolean success =
                        SunOneUtilsCMP.generateMapping(infoHelper,
                                                       databaseVendor,
                                                       uniqueTableNames);
                // Only after successful generation are the java-to-db flag, the generated schema
                // name taken from the model, and the vendor recorded.
                if (success) {
                    SunOneUtilsCMP.setJavaToDB(infoHelper, true);
                    SunOneUtilsCMP.setGeneratedSchemaName(infoHelper,
                                    mappingContext.getModel());
                    SunOneUtilsCMP.setDatabaseVendorName(infoHelper,
                                                databaseVendor);
                } else {
                    return false;
                }
            } else if (mapToDbRButton.isSelected()) {
                String selectedItem =
                    (String) this.dbSchemaComboBox.getSelectedItem();
                // Validation fails when the jar had no schema files or the prompt entry is still
                // selected. The user sees an error and continueNeeded is set.
                if (noSchemaInJar || selectedItem.equals(EMPTY_STRING)) {
                    showError(bundle.getString("CFM_select_schema_file")); // NOI18N
                    continueNeeded = true;
                    return false;
                }
                // The chosen file name without its extension is compared with the name of the
                // previously generated schema. If they match, that schema's cache entry is dropped
                // before loading so forName reads it again. If not, the generated schema's entry
                // is dropped after mapping instead.
                String generatedSchemaFileName =
                    SunOneUtilsCMP.getGeneratedSchemaName(infoHelper);
                String schemaFileName =
                    SunOneUtilsCMP.removeSchemaFileNameExtension(selectedItem);
                boolean sameFileName = schemaFileName.equals(
                                                generatedSchemaFileName);
                if (sameFileName) {
                    //in case the chosen schema has been selected before
                    SchemaElement.removeFromCache(generatedSchemaFileName);
                }
                // The schema is loaded through the beans' class loader. A null result is reported
                // as an error naming the selected item.
                SchemaElement schema = SchemaElement.forName(
                        schemaFileName,
                        infoHelper.getClassLoader());
                HashMap classStateMap = new HashMap();
                if (schema != null) {
                    //add default mappings for each ClassState.
                    List tablePrefixCandidates = new ArrayList();
                    tablePrefixCandidates.add(mappingContext.getBrandingSuffix());
                    tablePrefixCandidates.add(BEAN_SUFFIX1);
                    tablePrefixCandidates.add(BEAN_SUFFIX2);
                    Iterator itr = classStateList.iterator();
                    while (itr.hasNext()) {
                        ClassState classState = (ClassState) itr.next();
                        TableState tableState = classState.getTableState();
                        String mceName =
                            classState.getMappingClassElement().getName();
                        tableState.setCurrentPrimaryTable(null);
                        tableState.setCurrentSchema(schema);
                        tableState.addDefaultTableMapping(mceName,
                                                          tablePrefixCandidates);
                        classStateMap.put(mceName, classState);
                    }
                    //set the table names of the related classes accordingly.
                    Iterator itr1 = classStateList.iterator();
                    while (itr1.hasNext()) {
                        ClassState classState = (ClassState) itr1.next();
                        PersistenceClassElement pce =
                            classState.getPersistenceClassElement();
                        List alreadyHandled = new ArrayList();
                        alreadyHandled.add(pce.getName());
                        RelationshipElement[] rels = pce.getRelationships();
                        //if there is no relationship at all, skip the class.
                        if (rels == null) {
                            continue;
                        }
                        for (int i = 0; i < rels.length; i++) {
                            String relatedClass = model.getRelatedClass(rels[i]);
                            if (relatedClass != null &&
                                !alreadyHandled.contains(relatedClass)) {
                                TableState emptyState =
                                    classState.getFieldHolderState().
                                        getTableState(relatedClass);
                                TableState filledState =
                                    ((ClassState) classStateMap.get(relatedClass)).
                                                        getTableState();
                                updateRelatedPrimaryTable(emptyState,
                                                          filledState);
                                alreadyHandled.add(relatedClass);
                            }
                        }
                    }
                    // Third pass: default field mappings are added only after every class and
                    // related-class table has been set by the two passes above.
                    Iterator itr2 = classStateList.iterator();
                    while (itr2.hasNext()) {
                        ClassState classState = (ClassState) itr2.next();
                        classState.getFieldHolderState().addDefaultMapping();
                    }
                    if (!sameFileName) {
                        SchemaElement.removeFromCache(generatedSchemaFileName);
                    }
                } else { //if schema is null
                    String error = MessageFormat.format(
                                bundle.getString("CFM_Err_schema_null"), // NOI18N
                                selectedItem);
                    Util.showError(new Exception(error));
                    return false;
                }
                // Mapping onto an existing schema clears the java-to-db properties that table
                // generation would have recorded.
                SunOneUtilsCMP.cleanupJavaToDBRelatedProps(infoHelper);
            } else {
                // Reached when neither option is selected. The user sees an error and
                // continueNeeded is set so the caller can tell this apart from a cancel.
                showError(bundle.getString("CFM_select_action")); // NOI18N
                continueNeeded = true;
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public List getModifiedClassStateList() {
        return this.classStateList;
    }

    /**
     * Changes oldState only when newState has a non-null primary table name that differs from
     * oldState's. An empty name sets the primary table to null. Otherwise the table is looked up
     * by the absolute name built from newState's schema name and that table name.
     */
    private final void updateRelatedPrimaryTable(TableState oldState,
                                                 TableState newState) {
        String realPrimaryTable = newState.getCurrentPrimaryTableName();
        if (realPrimaryTable != null &&
            !realPrimaryTable.equals(oldState.getCurrentPrimaryTableName())) {
            TableElement realTable = null;
            if (!StringHelper.isEmpty(realPrimaryTable)) {
                realTable = TableElement.forName(
                    NameUtil.getAbsoluteTableName(
                        newState.getCurrentSchemaName(),
                        realPrimaryTable));
            }
            oldState.setCurrentPrimaryTable(realTable);
        }
    }

    /**
     * Replaces classStateList with one ClassState per bean class name, in beansList order. It runs
     * each time the dialog is shown, through needWarning.
     */
    private void convertToClassStateList() {
        classStateList = new ArrayList();
        Iterator iter = beansList.iterator();
        while (iter.hasNext()) {
            String className = (String) iter.next();
            ClassState classState = SunOneUtilsCMP.createClassState(
                                        mappingContext,
                                        infoHelper,
                                        className);
            classStateList.add(classState);
        }
    }

    public String getCmpResourceJndiName() {
        return cmpResourceJndiName;
    }

    public boolean isGenerateTableSelected() {
        return this.generateTableRButton.isSelected();
    }

    public boolean isContinueNeeded() {
        return continueNeeded;
    }

    /**
     * The selection is lower-cased, the SQL92 entry is shortened, and the result is upper-cased.
     * For example, "Generic SQL92" gives "SQL92" and "Oracle" gives "ORACLE".
     */
    private String getVendorName() {
        String name = ((String) this.vendorComboBox.
                                    getSelectedItem()).toLowerCase();
        if (name.equals("generic sql92")) {
            name = "sql92";
        }
        return name.toUpperCase();
    }

    /**
     * Returns true when any class state already has a current schema, or when building the class
     * states throws a RuntimeException. In that case noSchemaInJar is set and classStateList may
     * hold only the states built before the failure.
     */
    private boolean needWarning() {
        try {
            convertToClassStateList();
            Iterator itr = classStateList.iterator();
            while (itr.hasNext()) {
                ClassState classState = (ClassState) itr.next();
                if (classState.getTableState().getCurrentSchema() != null) {
                    return true;
                }
            }
        } catch (RuntimeException ex) {
            //meaning there is no schema
            noSchemaInJar = true;
            return true;
        }
        return false;
    }

    /**
     * Shows the message in a modal error notification and returns once the user dismisses it.
     */
    private void showError(String errorMsg) {
        NotifyDescriptor desc =
            new NotifyDescriptor.Message(errorMsg,
                    NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(desc);
    }

    /**
     * Runs when the dialog is shown. If the user declines the warning, the dialog is hidden, which
     * ends the modal wait in showAsDialog.
     */
    class DisplayWarning extends ComponentAdapter {
        public void componentShown(ComponentEvent ce) {
            if (needWarning()) {
                //warn the user if there is an existing schema or
                //the class states could not be created
                if (!Util.checkForWarning(
                    bundle.getString("CFM_warning_generate_table"))) { // NOI18N
                    ce.getComponent().setVisible(false);
                }
            } else { //warn the user that existing mappings may be lost
                // With no existing schema on any class state, the user is warned that existing
                // mappings may be lost, but only when isSchemaSpecified is false.
                if (!SunOneUtilsCMP.isSchemaSpecified() &&
                    !Util.checkForWarning(
                    bundle.getString("CFM_warning_lose_mapping"))) { // NOI18N
                    ce.getComponent().setVisible(false);
                }
            }
        }
    }
}
