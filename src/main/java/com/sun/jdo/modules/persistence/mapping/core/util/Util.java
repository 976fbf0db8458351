/*
 * Gathers the static helpers the mapping panels share for dialogs and icons: a warning
 * confirmation, a modal dialog whose OK must pass a check before it closes, an error message built
 * from an exception, and an illegal icon loaded on first use. All dialogs go through the
 * DialogDisplayer default instance.
 */
package com.sun.jdo.modules.persistence.mapping.core.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.BooleanSupplier;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;

/**
 * Dialog and icon helpers shared by the mapping panels.
 */
public class Util {

    /** The resource of the icon marking an illegal entry. */
    private static final String ILLEGAL_ICON =
        "/com/sun/jdo/modules/persistence/mapping/core/resources/illegal.png"; //NOI18N

    /** The illegal icon, loaded on first use. */
    private static Icon illegalIcon;

    /**
     * Private, so the helpers are used only statically.
     */
    private Util() {
    }

    /**
     * Asks the user to confirm a warning with OK or Cancel.
     * @param message the warning, null for none
     * @return <code>true</code> when there is no warning or the user pressed OK
     */
    public static boolean checkForWarning(String message) {
        // No message means nothing to confirm, so the caller goes on without a dialog.
        if (message == null) {
            return true;
        }
        NotifyDescriptor desc = new NotifyDescriptor.Confirmation(message,
            NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.WARNING_MESSAGE);
        // Cancel or closing the dialog yields another option, so only OK yields true.
        return DialogDisplayer.getDefault().notify(desc) == NotifyDescriptor.OK_OPTION;
    }

    /**
     * Shows a panel in a modal OK/Cancel dialog that OK closes only when the check passes.
     * @param panel the panel to show
     * @param title the title of the dialog
     * @param check run on OK; it applies the panel's values and answers whether it did
     * @return <code>true</code> when OK closed the dialog, <code>false</code> when it was
     * closed otherwise
     */
    public static boolean showCheckedDialog(Component panel, String title,
                                            final BooleanSupplier check) {
        // One-slot arrays let the listener, which is created before the dialog exists, reach the
        // dialog and report the result.
        final Dialog[] dialog = new Dialog[1];
        final boolean[] applied = {false};
        DialogDescriptor dd = new DialogDescriptor(panel, title, true,
            DialogDescriptor.OK_CANCEL_OPTION, DialogDescriptor.OK_OPTION,
            DialogDescriptor.DEFAULT_ALIGN, HelpCtx.findHelp(panel), new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Cancel never reaches the hide call here; it closes the dialog through the
                    // closing options. OK with a failing check leaves the dialog open so the user
                    // can correct the panel.
                    if ((evt.getSource() == DialogDescriptor.OK_OPTION) && check.getAsBoolean()) {
                        applied[0] = true;
                        dialog[0].setVisible(false);
                    }
                }
            });
        // Only Cancel closes the dialog by itself; leaving OK out is what lets the listener keep
        // the dialog open when the check fails.
        dd.setClosingOptions(new Object[] {DialogDescriptor.CANCEL_OPTION});
        dialog[0] = DialogDisplayer.getDefault().createDialog(dd);
        // The dialog is modal, so this blocks until OK hides it or it is cancelled or closed;
        // dispose then frees it.
        dialog[0].setVisible(true);
        dialog[0].dispose();
        // True only when the check passed on OK; a cancel after failed OK attempts still returns
        // false.
        return applied[0];
    }

    /**
     * Shows the message of an exception as an error.
     * @param exception the exception
     */
    public static void showError(Exception exception) {
        String message = exception.getMessage();
        NotifyDescriptor desc = new NotifyDescriptor.Message(
            (message != null) ? message : exception.toString(), NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(desc);
    }

    /** @return the icon marking an illegal entry, such as a column that no longer exists */
    public static synchronized Icon getIllegalIcon() {
        // synchronized makes concurrent first callers share one icon load.
        if (illegalIcon == null) {
            illegalIcon = new ImageIcon(Util.class.getResource(ILLEGAL_ICON));
        }
        return illegalIcon;
    }
}
