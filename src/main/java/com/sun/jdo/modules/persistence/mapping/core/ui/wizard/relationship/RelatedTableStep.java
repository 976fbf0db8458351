/*
 * First step of the relationship mapping wizard: two combo boxes choose the related class's
 * primary table and, from this class's schema, either a join table or a direct link.
 * populateFromState fills and selects both from the holder state. actionPerformed writes a changed
 * choice back: it sets the related class's primary table, stores the join table by name, empties
 * both column pair lists and tells the wizard to refresh its steps. The step is valid only once
 * the related class has a primary table, and the related table is fixed for a relationship to the
 * class itself.
 */
package com.sun.jdo.modules.persistence.mapping.core.ui.wizard.relationship;

import com.sun.jdo.api.persistence.mapping.core.RelationshipState;
import com.sun.jdo.api.persistence.mapping.core.TableState;
import com.sun.jdo.modules.persistence.mapping.core.util.DBListElement;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.netbeans.modules.dbschema.SchemaElement;
import org.netbeans.modules.dbschema.TableElement;

/**
 * The first step: the primary table of the related class, and the link: directly, or through
 * a join table of the schema. Changing either drops the key pairs, which were for the old
 * tables.
 */
class RelatedTableStep extends RelationshipMappingStep implements ActionListener {

    /** The image of this step. */
    private static final String IMAGE =
        "/com/sun/jdo/modules/persistence/mapping/core/resources/relationshipTable.png"; //NOI18N

    /** The related class's primary table. */
    private JComboBox relatedTableComboBox;

    /** The join table, or the direct link. */
    private JComboBox joinTableComboBox;

    /**
     * Creates the step.
     * @param wizard the wizard
     */
    RelatedTableStep(RelationshipMappingWizard wizard) {
        super(wizard);
        initComponents();
        setNeedsPopulate(true);
    }

    /** Builds the form. */
    private void initComponents() {
        MappingContext context = getMappingContext();
        relatedTableComboBox = new JComboBox();
        joinTableComboBox = new JComboBox();
        setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        // The image sits in column 0 and spans five rows, next to both label and combo rows and
        // the filler row.
        constraints.gridheight = 5;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.insets = new Insets(0, 0, 0, 10);
        add(new JLabel(new ImageIcon(getClass().getResource(IMAGE))), constraints);

        String text = MessageFormat.format(context.getString("LBL_RelatedTable"),
            new Object[] {getShortRelatedClassName()});
        addRow(text, context.getString("LBL_RelatedTable_Mnemonic"), relatedTableComboBox, 0);
        addRow(context.getString("LBL_JoinTable"), context.getString("LBL_JoinTable_Mnemonic"),
            joinTableComboBox, 2);

        // Row 4 holds an empty label with all the vertical weight, which pushes the two rows to
        // the top.
        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 4;
        constraints.weighty = 1.0;
        add(new JLabel(), constraints);
        relatedTableComboBox.addActionListener(this);
        joinTableComboBox.addActionListener(this);
    }

    /** Adds a label and its combo box below it. */
    private void addRow(String text, String mnemonic, JComboBox comboBox, int row) {
        JLabel label = new JLabel(text);
        label.setDisplayedMnemonic(mnemonic.charAt(0));
        label.setLabelFor(comboBox);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.WEST;
        // Rows after the first get 10 pixels above them, to separate them from the combo box
        // before. Example: row 2 puts the label at gridy 2 and its combo box at gridy 3.
        constraints.insets = new Insets((row > 0) ? 10 : 0, 0, 5, 0);
        add(label, constraints);
        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = row + 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        add(comboBox, constraints);
    }

    /** @return the name of the related class */
    private String getRelatedClass() {
        return getHolderState().getCurrentRelatedClass(getField());
    }

    /** @return the key of this step's subtitle */
    protected String getSubtitleKey() {
        return "CTL_RelatedTableStep"; //NOI18N
    }

    /** @return whether the related class has a primary table; false while being built */
    public boolean isValid() {
        // wizard is null while the JPanel constructor runs, and returning false then avoids
        // touching the state.
        return (wizard != null) && (getRelatedPrimaryTable() != null);
    }

    /** Fills the combo boxes from the schema and selects the current tables. */
    protected void populateFromState() {
        MappingContext context = getMappingContext();
        String choose = context.getString("VALUE_choose_table");
        String direct = context.getString("VALUE_direct_link");
        // Primary table candidates come from the related class's schema, while the join tables
        // below come from this class's schema. A missing schema leaves the list empty.
        SchemaElement schema = getHolderState().getTableState(getRelatedClass())
            .getCurrentSchema();
        List candidates = (schema != null) ?
            TableState.getSortedPrimaryTableCandidates(schema) : new ArrayList();
        relatedTableComboBox.setModel(new DefaultComboBoxModel(
            DBListElement.convertArray(candidates, choose, false)));
        // The current table is selected by building a DBListElement with the same placeholder text
        // that was given to convertArray.
        relatedTableComboBox.setSelectedItem(
            new DBListElement(getRelatedPrimaryTable(), choose));

        schema = getHolderState().getTableState().getCurrentSchema();
        List tables = new ArrayList();
        if (schema != null)
            tables.addAll(Arrays.asList(schema.getTables()));
        tables.sort(Comparator.comparing(String::valueOf));
        joinTableComboBox.setModel(new DefaultComboBoxModel(
            DBListElement.convertArray(tables, direct, false)));
        // The stored join table name is turned back into a table with getTable before it is
        // selected in the list.
        joinTableComboBox.setSelectedItem(new DBListElement(
            getTable(getRelationshipState().getJoinTable()), direct));
    }

    /** Keeps the related table fixed for a relationship to this class's own table. */
    protected void setButtonStates() {
        // The check compares class names: when the related class is this class, the box is
        // disabled.
        relatedTableComboBox.setEnabled(!getHolderState().getPersistenceClassElement()
            .getName().equals(getRelatedClass()));
    }

    /**
     * Takes over the chosen tables; a change drops the key pairs and may change the number
     * of steps.
     * @param evt a choice in either combo box
     */
    public void actionPerformed(ActionEvent evt) {
        if (areListenersDisabled())
            return;
        TableElement related = (TableElement)getSelected(relatedTableComboBox);
        TableElement join = (TableElement)getSelected(joinTableComboBox);
        // The join table is kept by its name in the relationship state, while the related table is
        // set as an element on the related class's table state.
        String joinName = (join != null) ? join.getName().getName() : null;
        RelationshipState state = getRelationshipState();
        // Objects.equals treats two nulls as equal, so selecting the same tables, or the direct
        // link, again changes nothing and keeps the pairs.
        if (!Objects.equals(related, getRelatedPrimaryTable()) ||
            !Objects.equals(joinName, state.getJoinTable())) {
            getHolderState().getTableState(getRelatedClass()).setCurrentPrimaryTable(related);
            state.setJoinTable(joinName);
            // Both pair lists are emptied because their columns belong to the old tables; the key
            // steps rebuild their tables from these lists on entry.
            state.getColumnPairState().setColumnPairs(new ArrayList());
            state.getAssociatedPairState().setColumnPairs(new ArrayList());
            // This is fired last, so the wizard's step names are computed from the new join
            // setting.
            getWizard().fireChange();
        }
    }

    /** @return the table chosen in the combo box, or null */
    private static Object getSelected(JComboBox comboBox) {
        Object item = comboBox.getSelectedItem();
        // Any item that is not a DBListElement yields null, which actionPerformed treats as no
        // table, and for the join box as the direct link.
        return (item instanceof DBListElement) ? ((DBListElement)item).getFirstElement() : null;
    }
}
