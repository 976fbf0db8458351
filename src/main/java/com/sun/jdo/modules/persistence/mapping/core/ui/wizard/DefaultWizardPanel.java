/*
 * Base class for wizard steps that serve as both the Swing component and the
 * WizardDescriptor.Panel of a step. Help and the mapping context come from the owning
 * MappingWizard, the title is the component name, and settings are neither read nor stored here.
 * Subclasses report validity through isValid and call fireChange, so the descriptor's listeners,
 * registered through addChangeListener, ask again.
 */
package com.sun.jdo.modules.persistence.mapping.core.ui.wizard;

import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.ChangeSupport;
import org.openide.util.HelpCtx;

/**
 * Base of a wizard step: a panel that is its own <code>WizardDescriptor.Panel</code>. A
 * subclass implements <code>isValid</code> and calls <code>fireChange</code> whenever its
 * answer may have changed.
 */
public abstract class DefaultWizardPanel extends JPanel implements WizardDescriptor.Panel {

    /** The wizard this step belongs to. */
    protected MappingWizard wizard;

    /** Tells the WizardDescriptor to check <code>isValid</code> again. */
    private final ChangeSupport changeSupport = new ChangeSupport(this);

    /**
     * Creates a step.
     * @param wizard the wizard this step belongs to
     */
    public DefaultWizardPanel(MappingWizard wizard) {
        // The field is assigned only after JPanel's constructor has run. Any overridden method
        // that Swing calls during that constructor therefore sees wizard as null.
        this.wizard = wizard;
    }

    /** @return the context of the wizard */
    public MappingContext getMappingContext() {
        return wizard.getMappingContext();
    }

    /** @return the title shown while this step is current; here its component name */
    public String getTitle() {
        return getName();
    }

    /** @return this panel */
    public Component getComponent() {
        return this;
    }

    /** @return the help of this step */
    public HelpCtx getHelp() {
        // A new HelpCtx is built on every call, from the ID the context gives for this panel.
        return new HelpCtx(getMappingContext().getHelpID(this));
    }

    /**
     * Reads the wizard's settings; this step keeps its own.
     * @param settings ignored
     */
    public void readSettings(Object settings) {
    }

    /**
     * Stores into the wizard's settings; edits go straight into the states instead.
     * @param settings ignored
     */
    public void storeSettings(Object settings) {
    }

    /** @param listener told when <code>isValid</code> may have changed */
    public void addChangeListener(ChangeListener listener) {
        changeSupport.addChangeListener(listener);
    }

    /** @param listener no longer told */
    public void removeChangeListener(ChangeListener listener) {
        changeSupport.removeChangeListener(listener);
    }

    /** Tells the WizardDescriptor's listeners to check <code>isValid</code> again. */
    protected void fireChange() {
        // The event source is this panel, as passed to the ChangeSupport.
        changeSupport.fireChange();
    }

    /**
     * Lays this panel out whenever it is sized: <code>isValid</code> answers for the wizard
     * here, so Swing's validation may skip this panel.
     */
    public void setBounds(int x, int y, int width, int height) {
        // After the new bounds are set, the panel lays out its children and validates each one
        // directly, instead of waiting for Swing's validation pass.
        super.setBounds(x, y, width, height);
        doLayout();
        Component[] children = getComponents();
        for (int i = 0; i < children.length; i++)
            children[i].validate();
    }
}
