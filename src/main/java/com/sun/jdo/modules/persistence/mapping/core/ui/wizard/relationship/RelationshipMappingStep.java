package com.sun.jdo.modules.persistence.mapping.core.ui.wizard.relationship;

import com.sun.jdo.api.persistence.mapping.core.FieldHolderState;
import com.sun.jdo.api.persistence.mapping.core.RelationshipState;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.modules.persistence.mapping.core.ui.wizard.DefaultWizardPanel;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;

import java.text.MessageFormat;

import org.netbeans.modules.dbschema.TableElement;
import org.netbeans.modules.dbschema.util.NameUtil;

/**
 * Base for relationship wizard steps. It gives access to the wizard's state and a flag that lets
 * subclasses ignore table events caused by populating the panel.
 */
public abstract class RelationshipMappingStep extends DefaultWizardPanel {

    /** Indicates whether listener processing is disabled. */
    private boolean listenersDisabled = false;

    /** Indicates that this panel needs to be populated from state. */
    private boolean needsPopulate = false;

    /** Creates a new instance of RelationshipMappingStep */
    public RelationshipMappingStep(RelationshipMappingWizard wizard) {
        super(wizard);
    }

    /**
     * Gets the <code>RelationshipMappingWizard</code> associated with our
     * class.
     * @return The <code>RelationshipMappingWizard</code> associated with our
     * class.
     */
    protected RelationshipMappingWizard getWizard() {
        // The constructor only accepts a RelationshipMappingWizard, so this cast matches what was
        // passed in.
        return (RelationshipMappingWizard)wizard;
    }

    protected String getShortClassName() {
        return getWizard().getShortClassName();
    }

    protected String getShortRelatedClassName() {
        return getWizard().getShortRelatedClassName();
    }

    protected String getRelatedFieldName() {
        return getWizard().getRelatedFieldName();
    }

    /**
     * Retrieves the field we are wizarding.
     * @return The field we are wizarding.
     */
    protected RelationshipElement getField() {
        return getWizard().getRelationshipElement();
    }

    /**
     * Retrieves the <code>FieldHolderState</code> for this field.
     * @return The <code>FieldHolderState</code> for this field.
     */
    protected FieldHolderState getHolderState() {
        return getWizard().getFieldHolderState();
    }

    /**
     * Retrieves the <code>RelationshipState</code> for this wizard.
     * @return The <code>RelationshipState</code> for this wizard.
     */
    protected RelationshipState getRelationshipState() {
        return getWizard().getRelationshipState();
    }

    /**
     * Retrieves the primary table of the related class.
     * @return The primary table of the related class.
     */
    protected TableElement getRelatedPrimaryTable() {
        return getWizard().getRelatedPrimaryTable();
    }

    /**
     * Gets the resource key for our subtitle in this step.
     * @return The subtitle key for this step.
     */
    protected abstract String getSubtitleKey();

    /**
     * Gets this step's title string.
     * @return This step's title.
     */
    public String getTitle() {
        MappingContext context = getMappingContext();
        // The wizard index is zero-based, so 1 is added. For example, index 0 of 3 panels passes
        // the subtitle, 1 and 3 to the format.
        Object [] args = new Object [] {
            context.getString(getSubtitleKey()),
            new Integer(wizard.getCurrentIndex() + 1),
            new Integer(wizard.getNumberOfPanels())
        };
        return MessageFormat.format(context.getString("CTL_Title_Format"),
            args);
    }

    /**
     * Here, we populate the panel if we have already been visited.
     * @param settings Ignored in this case.
     */
    public void readSettings(Object settings) {
         /*
         * Mark this step as the selected content index of the wizard
         * dialog.
         */
        putClientProperty("WizardPanel_contentSelectedIndex",
            new Integer(wizard.getCurrentIndex()));
        // This has an effect only after setNeedsPopulate(true); otherwise the panel keeps its
        // current contents.
        populatePanel();
    }

    /**
     * Sets whether or not this panel needs to be repopulated. If this
     * value is set to <code>true</code>, this panel will be populated or
     * will populate the next time <code>readSettings</code> is called.
     * @param flag Whether or not this panel needs to be populated.
     */
    protected void setNeedsPopulate(boolean flag) {
        needsPopulate = flag;
    }

    /**
     * Determines whether or not we are disabling our listeners from firing.
     * @return <code>true</code> is so; <code>false</code> otherwise
     */
    protected boolean areListenersDisabled() {
        return listenersDisabled;
    }

    /**
     * Sets whether or not we will disable our listeners from firing.
     * @param flag Whether or not we will disable our listeners from
     * firing.
     */
    protected void setListenersDisabled(boolean flag) {
        listenersDisabled = flag;
    }

    /**
     * Repopulates this panel from the state objects we have.
     */
    protected void populatePanel() {
        if (needsPopulate) {
            // Listeners stay off while the panel is filled, so table events raised by populating
            // do not mark the field as edited or fire change events.
            setListenersDisabled(true);
            try {
                populateFromState();
                setButtonStates();
                // Cleared only after population and button setup succeed, so a failed attempt is
                // retried on the next readSettings.
                needsPopulate = false;
            } finally {
                // Runs in finally so that an exception during population cannot leave listeners
                // disabled.
                setListenersDisabled(false);
            }
        }
    }

    /**
     * Populates this panel from our state objects.
     */
    protected abstract void populateFromState();

    /**
     * Sets our back and next buttons.
     */
    protected abstract void setButtonStates();

    /**
     * Gets the table element for the given name.
     * @param tableName The name of the table to get.
     * @return The table eleement for the given name.
     */
    protected TableElement getTable(String tableName) {
        // A null name gives null. Otherwise the name is made absolute against the current schema
        // of the holder's table state before lookup.
        return (tableName != null) ?
            TableElement.forName(NameUtil.getAbsoluteTableName(
                getHolderState().getTableState().getCurrentSchemaName(),
                    tableName)) : null;
    }

}
