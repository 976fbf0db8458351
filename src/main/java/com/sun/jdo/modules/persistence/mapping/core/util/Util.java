package com.sun.jdo.modules.persistence.mapping.core.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Dialog and icon helpers shared by the mapping panels.
 */
public class Util {

    /** The resource of the icon marking an illegal entry. */
    private static final String ILLEGAL_ICON =
        "/com/sun/jdo/modules/persistence/mapping/core/resources/illegal.png"; //NOI18N

    /** The illegal icon, loaded on first use. */
    private static Icon illegalIcon;

    private Util() {
    }

    /**
     * Asks the user to confirm a warning with OK or Cancel.
     * @param message the warning, null for none
     * @return <code>true</code> when there is no warning or the user pressed OK
     */
    public static boolean checkForWarning(String message) {
        if (message == null) {
            return true;
        }
        NotifyDescriptor desc = new NotifyDescriptor.Confirmation(message,
            NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.WARNING_MESSAGE);
        return DialogDisplayer.getDefault().notify(desc) == NotifyDescriptor.OK_OPTION;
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
        if (illegalIcon == null) {
            illegalIcon = new ImageIcon(Util.class.getResource(ILLEGAL_ICON));
        }
        return illegalIcon;
    }
}
