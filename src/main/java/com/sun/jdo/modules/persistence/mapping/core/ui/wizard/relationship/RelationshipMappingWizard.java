/*
 * Runs a wizard that maps one relationship field on a copy of a holder state. launchWindow clones
 * the caller's state, builds the wizard on the clone and returns the clone only when the wizard
 * finishes. The constructor finds or creates the field's RelationshipState and registers it in the
 * holder state before it builds the three steps, which reach the shared state through this
 * wizard's getters. getPanels picks two or three of those fixed steps, depending on whether the
 * relationship state has a join table.
 */
package com.sun.jdo.modules.persistence.mapping.core.ui.wizard.relationship;

import com.sun.jdo.api.persistence.mapping.core.FieldHolderState;
import com.sun.jdo.api.persistence.mapping.core.RelationshipState;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.modules.persistence.mapping.core.ui.wizard.DefaultWizardPanel;
import com.sun.jdo.modules.persistence.mapping.core.ui.wizard.MappingWizard;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;

import java.util.ArrayList;
import java.util.List;

import org.netbeans.modules.dbschema.TableElement;
import org.openide.util.UserCancelException;

/**
 * The wizard that maps a relationship field: the related table and the link, then the key
 * column pairs, and for a join table the pairs from the join table to the related table.
 */
public class RelationshipMappingWizard extends MappingWizard {

    /** The holder state being edited, a copy of the one handed in. */
    private final FieldHolderState holderState;

    /** The relationship being mapped. */
    private final RelationshipElement relationship;

    /** The mapping being edited, registered in the holder state. */
    private final RelationshipState relationshipState;

    /** The steps: related table and link, key pairs, join table pairs. */
    private final RelationshipMappingStep[] steps;

    /**
     * Creates a wizard that edits the given holder state.
     * @param holderState the state to edit in place
     * @param relationship the relationship to map
     * @param context the context the wizard works in
     */
    RelationshipMappingWizard(FieldHolderState holderState, RelationshipElement relationship,
                              MappingContext context) {
        super(context);
        this.holderState = holderState;
        this.relationship = relationship;
        // An existing mapping for the field is edited in place; only a field without one gets a
        // new RelationshipState built on this holder state.
        RelationshipState state = holderState.getCurrentStateForField(relationship);
        relationshipState = (state != null) ? state :
            new RelationshipState(holderState, relationship);
        // Registered first, so that every pair written by the steps goes into this state.
        holderState.editFieldMapping(relationship, relationshipState);
        // The same three step objects are handed out by every getPanels call; only which of them
        // are listed changes.
        steps = new RelationshipMappingStep[] {new RelatedTableStep(this),
            new KeyColumnsStep(this, MapToKeyStep.LOCAL_COLUMN), new KeyColumnsStep(this, 2)};
    }

    /**
     * Shows the wizard on a copy of the holder state.
     * @param holderState the holder state, left untouched
     * @param relationship the relationship to map
     * @param context the context the wizard works in
     * @return the edited copy of the holder state
     * @throws UserCancelException when the user cancels or closes the wizard
     */
    public static FieldHolderState launchWindow(FieldHolderState holderState,
                                                RelationshipElement relationship,
                                                MappingContext context)
            throws UserCancelException {
        // The wizard writes into this clone, so a cancel leaves the caller's state as it was; the
        // caller must use the returned copy to keep the edits.
        FieldHolderState copy = (FieldHolderState)holderState.clone();
        // A false result from showWizard, for cancel or close, becomes a UserCancelException, so a
        // normal return always means the wizard finished.
        if (!new RelationshipMappingWizard(copy, relationship, context).showWizard())
            throw new UserCancelException();
        return copy;
    }

    /** @return the steps: the third only with a join table */
    protected List getPanels() {
        List panels = new ArrayList();
        panels.add(steps[0]);
        panels.add(steps[1]);
        // Read on every call, so the join table step is listed only while the relationship state
        // currently names a join table; steps[2] is never listed without one.
        if (relationshipState.getJoinTable() != null)
            panels.add(steps[2]);
        return panels;
    }

    /** @return the step's subtitle */
    protected String getStepName(DefaultWizardPanel panel) {
        // Every panel this wizard lists is a RelationshipMappingStep, so the cast holds; the
        // subtitle key is looked up in the context's bundle, which throws for an unknown key.
        return getMappingContext().getString(((RelationshipMappingStep)panel).getSubtitleKey());
    }

    /** Gets a class name without its package. */
    private static String getShortName(String className) {
        // Keeps the text after the last dot: "a.b.Order" gives "Order"; a name without a dot gives
        // lastIndexOf -1, so substring(0) returns it whole; null stays null.
        return (className != null) ? className.substring(className.lastIndexOf('.') + 1) : null;
    }

    /** @return the name of the declaring class without its package */
    public String getShortClassName() {
        return getShortName(holderState.getPersistenceClassElement().getName());
    }

    /** @return the name of the related class without its package */
    public String getShortRelatedClassName() {
        return getShortName(holderState.getCurrentRelatedClass(relationship));
    }

    /** @return the name of the inverse field, or null */
    public String getRelatedFieldName() {
        RelationshipElement inverse = holderState.getCurrentRelatedField(relationship);
        // Null when the holder state knows no inverse field for this relationship.
        return (inverse != null) ? inverse.getName() : null;
    }

    /** @return the relationship being mapped */
    public RelationshipElement getRelationshipElement() {
        return relationship;
    }

    /** @return the holder state being edited */
    public FieldHolderState getFieldHolderState() {
        return holderState;
    }

    /** @return the mapping being edited */
    public RelationshipState getRelationshipState() {
        return relationshipState;
    }

    /** @return the primary table of the related class in the holder state's view, or null */
    public TableElement getRelatedPrimaryTable() {
        // Uses the holder state's current related class and that class's table state; with no
        // related class set, null is returned without touching any table state.
        String related = holderState.getCurrentRelatedClass(relationship);
        return (related != null) ?
            holderState.getTableState(related).getCurrentPrimaryTable() : null;
    }
}
