/*
 * Lets the user pick which database columns a persistence field maps to, using a multi-select
 * list. The constructor fills the list from a FieldHolderState: any name in the field's current
 * mapping that its table state cannot resolve comes first, marked with the illegal icon, then
 * every column the state reports, and the current ones are preselected. launchWindow shows the
 * panel in a modal OK/Cancel dialog and, on OK, writes getSelectedColumns into a clone of the
 * holder state. getColumn is the one place that turns a list entry back into a column or a name,
 * so loading and reading agree.
 */
package com.sun.jdo.modules.persistence.mapping.core.ui.panels;

import com.sun.jdo.api.persistence.mapping.core.FieldHolderState;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.modules.persistence.mapping.core.util.DBListElement;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;
import com.sun.jdo.modules.persistence.mapping.core.util.Util;
import com.sun.jdo.spi.persistence.utility.ui.CustomListCellRenderer;
import com.sun.jdo.spi.persistence.utility.ui.IconWrapper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.netbeans.modules.dbschema.ColumnElement;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.UserCancelException;

/**
 * Panel that maps a field onto several columns of its bean's tables: a list of all their
 * columns, in which the field's current columns are selected. A current column that no longer
 * resolves is listed, selected, with the illegal icon.
 */
public class FieldMappingPanel extends JPanel {

    /** The strings of this panel. */
    private static final ResourceBundle bundle = NbBundle.getBundle(FieldMappingPanel.class);

    /** The field being mapped. */
    private final PersistenceFieldElement field;

    /** The entries of the column list. */
    private final DefaultListModel columnModel = new DefaultListModel();

    /** The list of columns to choose from. */
    private JList columnsList;

    /**
     * Creates the panel for a field.
     * @param holderState the mappings of the field's class, which this panel does not change
     * @param field the field
     * @param context the context the panel works in
     */
    public FieldMappingPanel(FieldHolderState holderState, PersistenceFieldElement field,
                             MappingContext context) {
        // The field is stored before initComponents runs, because that method reads the field's
        // name for the label text.
        this.field = field;
        HelpCtx.setHelpIDString(this, context.getHelpID(this));
        // The components must exist before loadColumns, which fills columnModel and selects rows
        // in columnsList.
        initComponents();
        loadColumns(holderState);
    }

    /**
     * Shows the panel in a modal dialog.
     * @param holderState the mappings of the field's class, which stay unchanged
     * @param field the field
     * @param context the context the dialog works in
     * @return on OK, a copy of the holder state with the field mapped to the chosen columns
     * (unmapped when none is chosen)
     * @throws UserCancelException when the dialog is cancelled or closed
     */
    public static FieldHolderState launchWindow(FieldHolderState holderState,
                                                PersistenceFieldElement field,
                                                MappingContext context)
            throws UserCancelException {
        FieldMappingPanel panel = new FieldMappingPanel(holderState, field, context);
        String title = MessageFormat.format(bundle.getString("FMP_title"), //NOI18N
            new Object[] {field.getName()});
        DialogDescriptor dd = new DialogDescriptor(panel, title, true,
            DialogDescriptor.OK_CANCEL_OPTION, DialogDescriptor.OK_OPTION,
            DialogDescriptor.DEFAULT_ALIGN, HelpCtx.findHelp(panel), null);
        // notify blocks until the dialog closes. Any answer other than OK, including closing the
        // window, ends in the exception, and no new state is built.
        if (DialogDisplayer.getDefault().notify(dd) != DialogDescriptor.OK_OPTION) {
            throw new UserCancelException();
        }
        // The mapping is written into the clone, not into holderState, and the caller receives the
        // clone.
        FieldHolderState newState = (FieldHolderState) holderState.clone();
        newState.setCurrentMapping(field, panel.getSelectedColumns());
        return newState;
    }

    /**
     * Builds the form: a label, the list of columns, and a hint below it.
     */
    private void initComponents() {
        JLabel columnsLabel = new JLabel();
        columnsList = new JList(columnModel);
        JScrollPane columnsScrollPane = new JScrollPane(columnsList);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        setLayout(new GridBagLayout());

        // The mnemonic is the first character of the trimmed bundle text, so blanks around the
        // resource value do not matter.
        columnsLabel.setDisplayedMnemonic(bundle.getString("FMP_LBL_Mnemonic_columns").trim().charAt(0)); //NOI18N
        columnsLabel.setLabelFor(columnsList);
        columnsLabel.setText(MessageFormat.format(bundle.getString("FMP_LBL_columns"), //NOI18N
            new Object[] {field.getName()}));
        columnsLabel.setToolTipText(bundle.getString("FMP_TT_columns")); //NOI18N
        // One GridBagConstraints is reused for all three rows. Each later row overrides only the
        // fields it changes, so gridx 0, the west anchor and the insets carry over.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        add(columnsLabel, gridBagConstraints);

        columnsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        columnsList.setCellRenderer(new CustomListCellRenderer());
        columnsList.setToolTipText(bundle.getString("FMP_TT_columns")); //NOI18N
        columnsScrollPane.setPreferredSize(new Dimension(300, 200));
        // Only the scroll pane gets fill BOTH and weight, so it alone grows with the dialog; the
        // hint row resets these below.
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(columnsScrollPane, gridBagConstraints);

        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.0;
        add(new JLabel(bundle.getString("FMP_MSG_columns")), gridBagConstraints); //NOI18N

        getAccessibleContext().setAccessibleDescription(bundle.getString("FMP_TT_columns")); //NOI18N
    }

    /**
     * Lists the field's current columns that do not resolve, with the illegal icon, then the
     * columns of the holder state's tables, and selects the field's current columns.
     */
    private void loadColumns(FieldHolderState holderState) {
        // mapped holds the ColumnElement of each resolved name and the plain name of each
        // unresolved one, so it can be compared directly with what getColumn returns for a list
        // entry.
        List mapped = new ArrayList();
        for (Iterator i = holderState.getCurrentMapping(field).iterator(); i.hasNext();) {
            String name = (String) i.next();
            ColumnElement column = holderState.getTableState().getColumn(name);
            // An unresolved name is not among the columns added below, so it gets its own entry
            // here. A name that appears twice in the mapping gets two entries.
            if (column == null) {
                columnModel.addElement(new IconWrapper(name, Util.getIllegalIcon()));
            }
            mapped.add((column != null) ? column : name);
        }
        for (Iterator i = holderState.getSortedAllColumns().iterator(); i.hasNext();) {
            columnModel.addElement(new DBListElement(i.next(), true, null));
        }
        // Selection relies on equals through List.contains. Example: mapping [A, X] where only A
        // resolves gives entries [X, then all columns]; mapped is [column A, "X"], so index 0 and
        // the index of column A are selected.
        for (int i = 0; i < columnModel.size(); i++) {
            if (mapped.contains(getColumn(columnModel.get(i)))) {
                columnsList.addSelectionInterval(i, i);
            }
        }
    }

    /**
     * Gets the chosen columns: a ColumnElement for each listed column, the name of each
     * unresolved one.
     */
    public List getSelectedColumns() {
        List chosen = new ArrayList();
        // getSelectedIndices returns indices in ascending order, so unresolved names come first
        // and the rest follow list order. No selection yields an empty list.
        int[] indices = columnsList.getSelectedIndices();
        for (int i = 0; i < indices.length; i++) {
            chosen.add(getColumn(columnModel.get(indices[i])));
        }
        return chosen;
    }

    /**
     * Gets the column of a list entry, or the name of an unresolved one.
     */
    private static Object getColumn(Object entry) {
        // An IconWrapper holds an unresolved name. Every other entry is taken to be a
        // DBListElement, and any other type would fail the cast.
        return (entry instanceof IconWrapper) ? ((IconWrapper) entry).getValue()
            : ((DBListElement) entry).getFirstElement();
    }
}
