/*
 * One step of the relationship wizard that edits column pairs in a table, where each row pairs a
 * column under the local header with one under the foreign header. The constructor argument picks
 * which side of a join the step edits. joinSide then selects the headers, the image, the subtitle
 * and which PairState of the RelationshipState is used. Each time the step is entered, the table
 * is rebuilt from that PairState.
 */
package com.sun.jdo.modules.persistence.mapping.core.ui.wizard.relationship;

import com.sun.jdo.api.persistence.mapping.core.PairState;
import com.sun.jdo.api.persistence.mapping.core.RelationshipState;

import java.awt.GridBagLayout;
import java.text.MessageFormat;
import java.util.List;

/**
 * The step that pairs key columns: for panel type <code>LOCAL_COLUMN</code> this class's
 * columns with the related table's, or with the join table's when there is one; for panel
 * type 2 the join table's columns with the related table's, kept in the second list of pairs.
 */
class KeyColumnsStep extends MapToKeyStep {

    /** Whether this step pairs the join table's columns with the related table's. */
    private final boolean joinSide;

    /**
     * Creates the step.
     * @param wizard the wizard
     * @param type <code>LOCAL_COLUMN</code>, or 2 for the join table's pairs
     */
    KeyColumnsStep(RelationshipMappingWizard wizard, int type) {
        super(wizard, type);
        // Any type other than 2 gives the non-join step, not only LOCAL_COLUMN.
        joinSide = (type == 2);
        initComponents();
    }

    /** Builds the form: the table of pairs only. */
    private void initComponents() {
        setLayout(new GridBagLayout());
        addRelationshipTablePanel(this);
    }

    /** @return the join table's name, or null for a direct link */
    private String getJoinTableName() {
        return getRelationshipState().getJoinTable();
    }

    /** Formats a header from the Bundle. */
    private String format(String key, String name) {
        return MessageFormat.format(getMappingContext().getString(key), new Object[] {name});
    }

    /** @return the image of this step */
    protected String getImageName() {
        return joinSide ? "relationshipJoin.png" : "relationshipKey.png"; //NOI18N
    }

    /** @return the header of the first column */
    protected String getLocalHeader() {
        return joinSide ? getMappingContext().getString("LBL_JoinColumn") :
            format("LBL_ThisColumn", getShortClassName());
    }

    /** @return the header of the second column */
    protected String getForeignHeader() {
        // Example: with no join table, the non-join step pairs this class's columns with the
        // related class's. With a join table named, it pairs them with the join table's columns,
        // and the join step then pairs those with the related table's.
        return (joinSide || (getJoinTableName() == null)) ?
            format("LBL_RelatedColumn", getShortRelatedClassName()) :
            getMappingContext().getString("LBL_JoinColumn");
    }

    /** @return the columns offered under the given header */
    protected List getColumnsForHeader(String headerName) {
        // The column set is chosen by comparing the header text with getLocalHeader; any other
        // header is treated as the foreign one.
        if (headerName.equals(getLocalHeader()))
            return joinSide ? getJoinColumns() : getLocalColumns();
        return (joinSide || (getJoinTableName() == null)) ? getForeignColumns() :
            getJoinColumns();
    }

    /** @return the key of this step's subtitle */
    protected String getSubtitleKey() {
        return joinSide ? "CTL_JoinKeyStep" : "CTL_KeyStep"; //NOI18N
    }

    /**
     * Gets the mapping being edited. Swing asks <code>isValid</code> while the panel is still
     * being built, before the wizard is set; there is no mapping then.
     * @return the mapping, or null
     */
    protected RelationshipState getRelationshipState() {
        return (wizard != null) ? super.getRelationshipState() : null;
    }

    /** @return the pairs this step edits */
    protected PairState getPairState() {
        // The join step edits the associated pair state, while the other step uses the one the
        // superclass returns.
        return joinSide ? getRelationshipState().getAssociatedPairState() :
            super.getPairState();
    }

    /**
     * Shows the pairs as they are now each time the step is entered.
     * @param settings ignored
     */
    public void readSettings(Object settings) {
        // The flag is set before the superclass call runs, so the step shows the pairs as they are
        // on each entry, including after RelatedTableStep has emptied them.
        setNeedsPopulate(true);
        super.readSettings(settings);
    }

    /** Fills the table from the pairs, dropping incomplete pairs so rows match pairs. */
    protected void populateFromState() {
        PairState pairState = getPairState();
        // The pairs are written back through setColumnPairs before the table is cleared, so the
        // rows are built from the pairs the state keeps after that call.
        pairState.setColumnPairs(pairState.getColumnPairs());
        clearTable();
        populateTableFromColumns(pairState);
        // Cell editors are updated after the rows exist.
        updateCellEditors();
    }

    /** Enables the remove button while rows are selected. */
    protected void setButtonStates() {
        getTablePanel().setButtonStates();
    }
}
