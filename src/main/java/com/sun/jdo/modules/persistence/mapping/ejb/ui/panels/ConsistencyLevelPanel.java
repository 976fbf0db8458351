package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.core.FieldHolderState;
import com.sun.jdo.api.persistence.mapping.core.TableState;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.api.persistence.model.mapping.MappingClassElement;
import com.sun.jdo.api.persistence.model.mapping.MappingFieldElement;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;
import com.sun.jdo.modules.persistence.mapping.core.util.Util;
import com.sun.jdo.spi.persistence.utility.ui.CustomListCellRenderer;
import com.sun.jdo.spi.persistence.utility.ui.IconWrapper;
import com.sun.jdo.spi.persistence.utility.ui.SwingUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.netbeans.modules.dbschema.ColumnElement;
import org.netbeans.modules.dbschema.ForeignKeyElement;
import org.netbeans.modules.dbschema.TableElement;
import org.netbeans.modules.dbschema.UniqueKeyElement;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Panel that allows the user to select the consistency level.<p>
 *
 * If this panel is constructed with a <code>classState</code> of
 * <code>null</code> then the version consistency level is not offered.<p>
 *
 * The panel allows the user to select one of 3 consistency levels:
 * <ol>
 *     <li>none</li>
 *     <li>check modified at commit</li>
 *     <li>lock when loaded</li>
 * </ol>
 * and, if a class state is given, version consistency together with a
 * version column chosen from the columns of the primary table.<p>
 *
 * There are methods for interrogating the panel, but unless
 * one is using this panel in a dialog it will usually be sufficient to
 * let the object in which it is embedded query the panel when the
 * story completes.<p>
 *
 */
public class ConsistencyLevelPanel extends JPanel {
    /**
     * Panel string data
     */
    private static final ResourceBundle bundle = NbBundle.getBundle(ConsistencyLevelPanel.class);
    /** The consistency level that checks a version column. */
    static final int VERSION_CONSISTENCY = 16;
    /**
     * Holds value of property mappingContext.
     */
    private MappingContext mappingContext;
    /**
     * The class state object used to retrieve information as needed by this panel.
     */
    private ClassState classStateObject;
    /**
     * Constants for the consistency levels offered by the combo box.
     */
    private int[] cLevelConstant;
    private String[] cLevelNames;
    /**
     * Flag to prevent the consistency level listener from acting.
     * The initial value must be equivalent to <em>false</em>!
     */
    private boolean listenerEnabled = false;
    private JComboBox cLevelComboBox;
    private JLabel cLevelLabel;
    private JComboBox cVersionColComboBox;
    private JLabel cVersionColLabel;
    private JLabel jLabel2;
    /**
     * Constructs a panel to be used for choosing between none, long lock and
     * check on commit. No class state is used and the version column
     * controls are hidden.
     */
    public ConsistencyLevelPanel(MappingContext context) {
        // The chained constructor builds the full form first. The version controls are hidden
        // afterwards, and the short label text is replaced with the longer one.
        this(context, null);
        cVersionColLabel.setVisible(false);
        cVersionColComboBox.setVisible(false);
        // The mnemonic is the first character after trimming, so a blank resource value would
        // throw.
        cLevelLabel.setDisplayedMnemonic(bundle.getString("ADV_LBL_Mnemonic_consistency_level").trim().charAt(0));
        cLevelLabel.setText(bundle.getString("ADV_LBL_consistency_level"));
    }

    /**
     * Constructs a panel to be used for choosing between check version,
     * long lock and check on commit. This panel allows the user to choose a
     * field (column) to use for the check version (optimistic locking) operation
     * It uses a class state object to provide a view of the class state object
     * to work on.
     */
    public ConsistencyLevelPanel(MappingContext context, ClassState classState) {
        this.mappingContext = context;
        this.classStateObject = classState;

        // none, check modified at commit, lock when loaded
        cLevelConstant = new int[]{0, 1, 8};
        cLevelNames = new String[]{
            mappingContext.getString("CTL_consistency_none"), // NOI18N
            mappingContext.getString("CTL_consistency_checkModifiedCommit"), // NOI18N
            mappingContext.getString("CTL_consistency_LockLoaded") // NOI18N
        };

        // Version is appended last, so with a class state the constants are {0, 1, 8, 16} and
        // combo index 3 maps to 16.
        if (classState != null) {
            int length = cLevelConstant.length;
            int[] extendedConstants = new int[length+1];
            String[] extendedNames = new String[length+1];
            System.arraycopy(cLevelConstant, 0, extendedConstants, 0, length);
            // version consistency
            extendedConstants[length] = VERSION_CONSISTENCY;
            cLevelConstant = extendedConstants;
            System.arraycopy(cLevelNames, 0, extendedNames, 0, length);
            extendedNames[length] = mappingContext.getString("CTL_consistency_version"); // NOI18N;
            cLevelNames = extendedNames;
        }
        // Setup the main help ID
        HelpCtx.setHelpIDString(this, bundle.getString("HelpID_Consistency_Level")); // NOI18N

        // This must come after the arrays are built, because the level combo model is filled from
        // cLevelNames. Each index must then match the same index in cLevelConstant.
        initComponents();
        initAccessibility();
    }
    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the FormEditor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        cLevelLabel = new JLabel();
        cLevelComboBox = new JComboBox<>();
        jLabel2 = new JLabel();
        cVersionColLabel = new JLabel();
        cVersionColComboBox = new JComboBox<>();

        setLayout(new GridBagLayout());

        setMinimumSize(new Dimension(400, 50));
        cLevelLabel.setDisplayedMnemonic(bundle.getString("ADV_LBL_Mnemonic_consistency_level_short").trim().charAt(0));
        cLevelLabel.setLabelFor(cLevelComboBox);
        cLevelLabel.setText(bundle.getString("ADV_LBL_consistency_level_short"));
        cLevelLabel.setToolTipText(bundle.getString("ADV_TT_consistency_level"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 5, 5, 5);
        add(cLevelLabel, gridBagConstraints);

        cLevelComboBox.setModel(new DefaultComboBoxModel<>(cLevelNames));
        cLevelComboBox.setMinimumSize(new Dimension(200, 25));
        cLevelComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                consistencyLevelChanged(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.6;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(cLevelComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.2;
        add(jLabel2, gridBagConstraints);

        cVersionColLabel.setDisplayedMnemonic(bundle.getString("ADV_LBL_Mnemonic_consistency_level_version").trim().charAt(0));
        cVersionColLabel.setText(bundle.getString("ADV_LBL_consistency_level_version"));
        cVersionColLabel.setToolTipText(bundle.getString("ADV_TT_consistency_level_version"));
        cVersionColLabel.setMaximumSize(new Dimension(116, 15));
        cVersionColLabel.setMinimumSize(new Dimension(116, 15));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(cVersionColLabel, gridBagConstraints);

        cVersionColComboBox.setMinimumSize(new Dimension(200, 25));
        // The column combo stays disabled until the version level is chosen.
        cVersionColComboBox.setEnabled(false);
        cVersionColComboBox.setRenderer(new CustomListCellRenderer());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.6;
        gridBagConstraints.insets = new Insets(5, 5, 10, 5);
        add(cVersionColComboBox, gridBagConstraints);

    }//GEN-END:initComponents

    /**
     * Enables/disables the column combo based on the selected consistency level.
     * It also populates the column combo with a list of the mappable columns
     * for the class state if the version level is selected.
     */
    private void consistencyLevelChanged(ItemEvent evt) {
        if (listenerEnabled) {
            // Change in selection.
            if (ItemEvent.SELECTED == evt.getStateChange()) {
                // The version level is recognised by comparing the shown text with its localized
                // name. This only works if that name differs from the other level names.
                boolean isVersionConsistency = cLevelComboBox.getSelectedItem().equals(mappingContext.getString("CTL_consistency_version")); // NOI18N
                // Columns are reloaded only when the combo is still disabled. Reselecting the
                // version level while it is already active keeps the current list and selection.
                if (isVersionConsistency && !cVersionColComboBox.isEnabled()) {
                    loadColumnCandidates(null);
                    cVersionColComboBox.setEnabled(true);
                } else if (!isVersionConsistency) {
                    cVersionColComboBox.setEnabled(false);
                    // Leaving the version level empties the column list, and getVersionColumn then
                    // returns no column.
                    SwingUtils.replaceItems(
                            (DefaultComboBoxModel) cVersionColComboBox.getModel(), new ArrayList());
                }
            }
        }
    }

    /**
     * Initializes the accessibility for this panel
     */
    private void initAccessibility() {
        getAccessibleContext().setAccessibleDescription(bundle.getString("ADV_TT_consistency_level")); // NOI18N
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the level combo follows this flag. The column combo is enabled by the selected
        // level.
        cLevelComboBox.setEnabled(enabled);
    }
    /**
     * Sets the value of the internal consistency level setting.
     * @param level should be one of the level constants
     * <ul>
     * <li>0 (none)</li>
     * <li>1 (check modified at commit)</li>
     * <li>8 (lock when loaded)</li>
     * <li>16 (version, only valid if this panel has a class state)</li>
     * </ul>
     *
     * @return <code>true</code> if setting the value succeeded, <code>false</code> otherwise
     */
    public boolean setConsistencyLevel(int level) {
        boolean returnValue = false;
        // The listener is off while the level is set from code, so the selection change below
        // neither reloads the column list nor raises the empty-list warning. It is switched on
        // afterwards and stays on, so user choices take effect only after the first call to this
        // method.
        listenerEnabled = false;
        for (int i = 0; i < cLevelConstant.length; i++) {
            if (level == cLevelConstant[i]) {
                // A level not in the array leaves the selection unchanged and returns false. For
                // example, 16 is rejected when the panel has no class state.
                cLevelComboBox.setSelectedIndex(i);
                populateVersionColumn(level);
                returnValue = true;
            }
        }
        listenerEnabled = true;
        return returnValue;
    }
    /**
     * If the consistency level is the version level, retrieve the
     * version column, select it and enable the column combo box.
     */
    private void populateVersionColumn(int level) {
        if (classStateObject != null) {
            if (VERSION_CONSISTENCY == level) {
                // Get the mapping field element
                MappingFieldElement versionField = null;
                MappingClassElement mce = classStateObject.getMappingClassElement();
                Iterator iterator = mce.getFields().iterator();
                // Only the first field flagged as version is used.
                while (iterator.hasNext() && versionField == null) {
                    MappingFieldElement nextField = (MappingFieldElement) iterator.next();
                    if (nextField.isVersion()) {
                        versionField = nextField;
                    }
                }
                if (versionField != null) {
                    // Get the corresponding persistence field element
                    PersistenceFieldElement pfe = classStateObject.getPersistenceClassElement().getField(versionField.getName());
                    if (pfe != null) {
                        // Get the corresponding column element
                        List currentMapping = classStateObject.getFieldHolderState().getCurrentMapping(pfe);
                        iterator = currentMapping.iterator();
                        while (iterator.hasNext()) {
                            Object next = iterator.next();
                            // Only a plain column-name entry is used to preselect, and only the
                            // first one found. Other kinds of entries are passed over.
                            if (next instanceof String) {
                                // String case
                                String columnName = (String) next;
                                ColumnElement column = classStateObject.getTableState().getColumn(columnName);
                                // Select the column, or its name if the column is not found
                                loadColumnCandidates(column != null ? column : columnName);
                                break;
                            }
                        }
                    }
                }
                // The combo is enabled even when no version field or mapped column was found.
                cVersionColComboBox.setEnabled(true);
            }
        }
    }
    /**
     * Gets the value of the internal consistency level setting
     * @return one of the level constants
     * <ul>
     * <li>0 (none)</li>
     * <li>1 (check modified at commit)</li>
     * <li>8 (lock when loaded)</li>
     * <li>16 (version, only valid if this panel has a class state)</li>
     * </ul>
     */
    public int getConsistencyLevel() {
        // The combo index is used directly as the array index, which relies on the combo and the
        // array holding the same entries in the same order.
        return cLevelConstant[cLevelComboBox.getSelectedIndex()];
    }
    /**
     * Gets the value of the internal version column setting
     * @return the selected item of the version column combo box; an
     * instance of {@link org.netbeans.modules.dbschema.ColumnElement}
     * if a valid column is selected.
     */
    public Object getVersionColumn() {
        return cVersionColComboBox.getSelectedItem();
    }
    /**
     * Display the panel as a modal dialog over the AWT.
     * @param title The title of the dialog.
     * @return <code>true</code> if the OK button is pressed, otherwise it returns
     * <code>false</code>.
     */
    public boolean showAsDialog(String title) {
        // The preferred size is set only in dialog use, so that the dialog opens at this size.
        setPreferredSize(new Dimension(400, 100));
        DialogDescriptor dd =
            new DialogDescriptor(
                this, title, true, NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.OK_OPTION,
                DialogDescriptor.BOTTOM_ALIGN, HelpCtx.findHelp(this), null);
        Dialog d = DialogDisplayer.getDefault().createDialog(dd);
        d.setVisible(true);
        // Closing the dialog any other way also yields false.
        if (dd.getValue() == NotifyDescriptor.OK_OPTION) {
            return true;
        }
        return false;
    }
    /**
     * Load column candidates based on the class state.
     * Also, use the argument as the selected column. If the argument
     * is not in the set of candidates, its name is added to the
     * candidates with an illegal icon and selected.
     * This method should always be called with a <code>null</code> argument if
     * you are not selecting a specific column.
     */
    private void loadColumnCandidates(Object selectedColumn) {
        // Get columns from the PrimaryTable
        TableState tableState = classStateObject.getTableState();
        TableElement primaryTable = tableState.getCurrentPrimaryTable();
        boolean hasPrimary = primaryTable != null;
        UniqueKeyElement[] uks = hasPrimary ? primaryTable.getUniqueKeys() : null;
        ForeignKeyElement[] fks = hasPrimary ? primaryTable.getForeignKeys() : null;
        List candidates = FieldHolderState.getSortedAllColumns(primaryTable);
        DefaultComboBoxModel comboModel = (DefaultComboBoxModel) cVersionColComboBox.getModel();
        // Remove primary keys
        if (uks != null) {
            for (int i = 0; i < uks.length; ++i) {
                UniqueKeyElement uk = uks[i];
                if (uk.isPrimaryKey()) {
                    // Primary key columns cannot serve as the version column.
                    candidates.removeAll(Arrays.asList(uk.getColumns()));
                }
            }
        }
        // Remove foreign keys
        if (fks != null) {
            for (int i = 0; i < fks.length; ++i) {
                ForeignKeyElement fk = fks[i];
                // Local columns of every foreign key are excluded.
                candidates.removeAll(Arrays.asList(fk.getLocalColumns()));
            }
        }
        // Remove bad types, keeps only non-nullable numeric columns
        Iterator iterator = candidates.iterator();
        while (iterator.hasNext()) {
            ColumnElement next = (ColumnElement) iterator.next();
            // Only non-nullable numeric columns remain. For example, a nullable INTEGER column or
            // a non-nullable VARCHAR column is dropped.
            if (! (!next.isNullable() && next.isNumericType())) {
                iterator.remove();
            }
        }
        // Remove already mapped columns if possible
        FieldHolderState holderState = classStateObject.getFieldHolderState();
        PersistenceFieldElement[] fields = holderState.getPersistenceClassElement().getFields();
        int count = (fields != null) ? fields.length : 0;
        for (int i = 0; i < count; ++i) {
            PersistenceFieldElement field = fields[i];
            MappingFieldElement mfe = holderState.getMappingClassElement().getField(field.getName());
            // Ignore version fields; a field without a mapping field element is not one
            if ((mfe == null) || ! mfe.isVersion()) {
                iterator = holderState.getCurrentMapping(field).iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (next instanceof String) {
                        // String case
                        String columnName = (String) next;
                        ColumnElement column = tableState.getColumn(columnName);
                        // Remove if possible
                        if (column != null) {
                            candidates.remove(column);
                        }
                    } else if (next instanceof String[]) {
                        // Compound string case, just use the first column
                        String columnName = ((String[]) next)[0];
                        ColumnElement column = tableState.getColumn(columnName);
                        // Remove if possible
                        if (column != null) {
                            candidates.remove(column);
                        }
                    } else if (next instanceof ColumnElement) {
                        // Column element case, remove directly
                        candidates.remove(next);
                    }
                }
            }
        }
        // Display a warning if the version consistency contains no items
        if (listenerEnabled && candidates.isEmpty()) {
            showWarning("ADV_MSG_title", "ADV_MSG"); // NOI18N
        }
        // Also, the user should be given the chance not to specify
        // anything
        candidates.add(0, " "); // NOI18N
        // Update the candidates
        SwingUtils.replaceItems(comboModel, candidates);
        // Set selected
        if (selectedColumn != null) {
            Object selection = selectedColumn;
            // Candidates other than the blank entry are ColumnElements, so a column passed by name
            // as a String is shown as illegal here.
            if (!candidates.contains(selectedColumn)) {
                // Add the illegal column name, must use an IconWrapper to
                // show the illegal signature
                Object displayName =
                    (selectedColumn instanceof ColumnElement)
                        ? ((ColumnElement) selectedColumn).getName() // Special case
                        : selectedColumn; // Return the default value
                selection = new IconWrapper(displayName, Util.getIllegalIcon());
                // The illegal entry goes at index 1, right after the blank entry and before the
                // valid columns.
                comboModel.insertElementAt(selection, 1);
            }
            comboModel.setSelectedItem(selection);
        }
    }
    /**
     * Shows a warning.
     */
    private void showWarning(String titleKey, String msgKey) {
        Object okOption = NotifyDescriptor.OK_OPTION;
        NotifyDescriptor desc =
            new NotifyDescriptor(
                bundle.getString(msgKey),
                bundle.getString(titleKey),
                NotifyDescriptor.DEFAULT_OPTION,
                NotifyDescriptor.WARNING_MESSAGE,
                new Object[] {okOption},
                okOption);
        DialogDisplayer.getDefault().notify(desc);
    }
    /**
     * Checks that a version column is selected if version consistency is chosen.
     */
    protected boolean hasCompleteContents() {
        // Check if a version column has been selected
        Object versionColumn = getVersionColumn();
        // The blank entry or an illegal IconWrapper entry fails this check, so only a real column
        // completes a version-level setting. Other levels need no column.
        if (VERSION_CONSISTENCY == getConsistencyLevel() &&
                !(versionColumn instanceof ColumnElement)) {
            showWarning("ADV_MSG_title_1", "ADV_MSG_1"); // NOI18N
            return false;
        }
        return true;
    }
}
