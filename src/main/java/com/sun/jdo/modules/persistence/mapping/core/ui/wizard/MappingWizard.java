/*
 * Drives a modal NetBeans wizard over a list of DefaultWizardPanel steps that a subclass supplies
 * and may change while the wizard runs. The current position is only an index into whatever
 * getPanels returns at the time, so hasNext, current and the step count follow the live list.
 * showWizard creates the WizardDescriptor and keeps it in a field while the dialog is up. name and
 * fireChange push the current title and step names into it through that field, and skip that once
 * it is cleared.
 */
package com.sun.jdo.modules.persistence.mapping.core.ui.wizard;

import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;

import java.awt.Dialog;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.event.ChangeListener;

import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;
import org.openide.util.ChangeSupport;

/**
 * Base of the mapping wizards: walks through its step panels, whose list may change with the
 * user's choices, and shows them in a modal <code>WizardDescriptor</code> with the list of
 * steps, titled with the current step's title.
 */
public abstract class MappingWizard implements WizardDescriptor.Iterator {

    /** The context the wizard works in. */
    private final MappingContext mappingContext;

    /** Tells the WizardDescriptor that the panels changed. */
    private final ChangeSupport changeSupport = new ChangeSupport(this);

    /** The index of the current panel. */
    private int currentIndex = 0;

    /** The descriptor showing this wizard, null while it is not shown. */
    private WizardDescriptor descriptor;

    /**
     * Creates a wizard.
     * @param context the context the wizard works in
     */
    protected MappingWizard(MappingContext context) {
        mappingContext = context;
    }

    /** @return the context the wizard works in */
    public MappingContext getMappingContext() {
        return mappingContext;
    }

    /**
     * Gets the step panels as they are now, in order.
     * @return a list of <code>DefaultWizardPanel</code>
     */
    protected abstract List getPanels();

    /**
     * Gets the short name of a step shown in the list of steps.
     * @param panel the step
     * @return its name
     */
    protected abstract String getStepName(DefaultWizardPanel panel);

    /** @return the zero-based index of the current panel */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** @return the number of panels as they are now */
    public int getNumberOfPanels() {
        // getPanels is called again each time, so the count follows changes made by the steps.
        return getPanels().size();
    }

    /** @return the current panel */
    public WizardDescriptor.Panel current() {
        return (WizardDescriptor.Panel)getPanels().get(currentIndex);
    }

    /**
     * Gets the title of the current panel, which the descriptor shows above the panel; the
     * dialog's title follows it.
     * @return the title of the current panel
     */
    public String name() {
        // Besides returning the title, this sets it on the descriptor while one is shown;
        // showWizard calls it once before the dialog opens.
        String title = ((DefaultWizardPanel)current()).getTitle();
        if (descriptor != null)
            descriptor.setTitle(title);
        return title;
    }

    /** @return whether there is a panel after the current one */
    public boolean hasNext() {
        // Example: with three panels the last index is 2, so hasNext is true at 0 and 1 and false
        // at 2.
        return currentIndex < getNumberOfPanels() - 1;
    }

    /** @return whether there is a panel before the current one */
    public boolean hasPrevious() {
        return currentIndex > 0;
    }

    /** Moves to the next panel. */
    public void nextPanel() {
        if (!hasNext())
            throw new NoSuchElementException();
        currentIndex++;
    }

    /** Moves to the previous panel. */
    public void previousPanel() {
        if (!hasPrevious())
            throw new NoSuchElementException();
        currentIndex--;
    }

    /** @param listener told when the panels change */
    public void addChangeListener(ChangeListener listener) {
        changeSupport.addChangeListener(listener);
    }

    /** @param listener no longer told when the panels change */
    public void removeChangeListener(ChangeListener listener) {
        changeSupport.removeChangeListener(listener);
    }

    /**
     * Tells the WizardDescriptor that the panels or their number changed, so that it updates
     * the list of steps, the title and the buttons.
     */
    public void fireChange() {
        // The step names go into the descriptor before listeners are told, so listeners read the
        // new list.
        updateContentData();
        changeSupport.fireChange();
    }

    /** Puts the names of the steps as they are now into the descriptor. */
    private void updateContentData() {
        if (descriptor != null) {
            // The array is sized from one call to getPanels and filled from another, so both calls
            // must return the same number of panels.
            String[] names = new String[getNumberOfPanels()];
            int i = 0;
            for (Iterator iter = getPanels().iterator(); iter.hasNext(); i++)
                names[i] = getStepName((DefaultWizardPanel)iter.next());
            descriptor.putProperty(WizardDescriptor.PROP_CONTENT_DATA, names);
        }
    }

    /**
     * Shows the wizard in a modal dialog from its first panel.
     * @return <code>true</code> when the user pressed Finish; <code>false</code> when the
     * wizard was cancelled or closed
     */
    protected boolean showWizard() {
        // Resetting the index makes a wizard that is shown again start at its first step.
        currentIndex = 0;
        descriptor = new WizardDescriptor(this);
        descriptor.putProperty(WizardDescriptor.PROP_AUTO_WIZARD_STYLE, Boolean.TRUE);
        descriptor.putProperty(WizardDescriptor.PROP_CONTENT_DISPLAYED, Boolean.TRUE);
        descriptor.putProperty(WizardDescriptor.PROP_CONTENT_NUMBERED, Boolean.TRUE);
        // The pattern uses only argument index 1 of the descriptor's title arguments.
        descriptor.setTitleFormat(new MessageFormat("{1}")); //NOI18N
        updateContentData();
        // This call is made for its side effect: it sets the descriptor title to the first step's
        // title.
        name();
        Dialog dialog = DialogDisplayer.getDefault().createDialog(descriptor);
        try {
            dialog.setVisible(true);
        } finally {
            // dispose runs even if showing the dialog throws, which releases the dialog's window.
            dialog.dispose();
        }
        Object value = descriptor.getValue();
        // Clearing the field after reading the result makes later calls to name and fireChange
        // leave the closed descriptor alone.
        descriptor = null;
        // The result is compared by identity with FINISH_OPTION, so Cancel, closing the window or
        // any other value gives false.
        return value == WizardDescriptor.FINISH_OPTION;
    }
}
