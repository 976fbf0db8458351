/*
 * Lets a test answer a modal dialog from a second thread while the test thread is blocked in the
 * call that shows it. The driver polls the open windows until a matching dialog shows, runs an
 * optional action on the event thread, then queues clicks there in the given order; done joins the
 * driver and rethrows whatever it recorded. The static finders walk component trees and are also
 * used by the tests inside their actions.
 */
package com.sun.jdo.modules.persistence.mapping;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Plays the user of a modal dialog: a background thread waits for the dialog to show, then
 * clicks buttons or check boxes by their text, as a user would. Start it before the call that
 * opens the dialog, and call {@link #done()} after that call returns.
 */
public class DialogDriver extends Thread {

    private final String titlePart;
    private final String[] clicks;
    /**
     * Written by the driver thread and read by the test thread in done, so volatile makes the
     * failure visible there.
     */
    private volatile Throwable failure;
    /** What the user does on the shown dialog before the clicks; null for nothing. */
    private Consumer<Dialog> action;

    private DialogDriver(String titlePart, String[] clicks) {
        this.titlePart = titlePart;
        this.clicks = clicks;
        // A daemon thread, so a driver still waiting never keeps the VM running.
        setDaemon(true);
    }

    /**
     * Starts a driver.
     * @param titlePart a part of the dialog's title, null for any dialog
     * @param clicks the texts of the buttons to click in order; the last one closes the dialog
     */
    public static DialogDriver whenShown(String titlePart, String... clicks) {
        DialogDriver driver = new DialogDriver(titlePart, clicks);
        driver.start();
        return driver;
    }

    /**
     * Starts a driver that first acts on the shown dialog on the event thread, as a user
     * choosing list entries or clicking a button that leaves the dialog open, then clicks.
     */
    public static DialogDriver whenShown(String titlePart, Consumer<Dialog> action, String... clicks) {
        DialogDriver driver = new DialogDriver(titlePart, clicks);
        driver.action = action;
        driver.start();
        return driver;
    }

    /** Waits for the driver and rethrows what went wrong in it. */
    public void done() throws Throwable {
        // Waits up to 20 seconds, longer than the 15-second search in run, so a dialog that never
        // shows ends as a recorded failure before this returns.
        join(20000);
        if (failure != null) {
            throw failure;
        }
    }

    public void run() {
        Dialog dialog = null;
        try {
            dialog = findDialog(titlePart, 15000);
            if (action != null) {
                final Dialog shown = dialog;
                // invokeAndWait lets the action finish before buttons are looked up; an exception
                // from the action reaches the catch below wrapped in an InvocationTargetException.
                SwingUtilities.invokeAndWait(() -> action.accept(shown));
            }
            for (int i = 0; i < clicks.length; i++) {
                final AbstractButton button = findButton(dialog, clicks[i]);
                if (button == null) {
                    throw new AssertionError("no button " + clicks[i] + " in " + dialog.getTitle());
                }
                // Clicks are queued in order and run on the event thread later; the driver does
                // not wait for them, so done only proves they were queued.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        button.doClick();
                    }
                });
            }
        } catch (Throwable t) {
            failure = t;
            // Disposing the dialog ends the modal call the test thread is blocked in, so the test
            // can reach done and see the failure.
            if (dialog != null) {
                dialog.dispose();
            }
        }
    }

    /** Waits for a showing dialog whose title contains the given part (null for any). */
    public static Dialog findDialog(String titlePart, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if ((windows[i] instanceof Dialog) && windows[i].isShowing()) {
                    Dialog dialog = (Dialog) windows[i];
                    // String.valueOf turns a null title into "null" instead of throwing; the first
                    // showing match in window order is returned.
                    if ((titlePart == null) || String.valueOf(dialog.getTitle()).contains(titlePart)) {
                        return dialog;
                    }
                }
            }
            // Polls every 50 ms until the deadline.
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + titlePart + " showed");
    }

    /** Finds the button or check box with the given text in a component tree, or null. */
    public static AbstractButton findButton(Container root, String text) {
        Component[] children = root.getComponents();
        for (int i = 0; i < children.length; i++) {
            // Depth first: a match is checked before its own children, and the first match in tree
            // order wins.
            if ((children[i] instanceof AbstractButton)
                    && text.equals(((AbstractButton) children[i]).getText())) {
                return (AbstractButton) children[i];
            }
            if (children[i] instanceof Container) {
                AbstractButton found = findButton((Container) children[i], text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Finds the components of the given type in a component tree, in tree order. */
    public static List find(Container root, Class type) {
        List found = new ArrayList();
        Component[] children = root.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i])) {
                found.add(children[i]);
            }
            if (children[i] instanceof Container) {
                // Matches inside a child follow the child itself, so the list keeps tree order.
                found.addAll(find((Container) children[i], type));
            }
        }
        return found;
    }
}
