/*
 * Tests the platform UI handlers by showing real dialogs and answering them from a background
 * thread. press must be called before the blocking show call. It starts a daemon thread that looks
 * for up to about 10 s for a showing dialog with a button of that label, then clicks it on the
 * event thread. The dialog test runs the same three dialogs on the system handler and on the Mac
 * handler and expects the callback results in order.
 */
package com.evmerex.os;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The platform dialogs, under Xvfb; a person's click is made on the dialog's own button.
 */
public class UIHandlerTest {

    private static void press(final String label) {
        Thread clicker = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    AbstractButton button = w instanceof Dialog && w.isShowing() ? find(w, label) : null;
                    if (button != null) {
                        pause(300); // the pane resets its value once the dialog is shown
                        // The click is queued on the event thread, and the clicker thread ends
                        // after its first click.
                        SwingUtilities.invokeLater(button::doClick);
                        return;
                    }
                }
                pause(50);
            }
        });
        clicker.setDaemon(true);
        clicker.start();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Searches the component tree depth first for a button whose text equals label exactly, and
     * returns null when none is found.
     */
    private static AbstractButton find(Container container, String label) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && label.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
            AbstractButton found = c instanceof Container ? find((Container) c, label) : null;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void thePlatformPicksItsHandlerAndLookAndFeel() {
        // On Linux, the system handler uses the cross-platform look and feel, while the Windows
        // and Mac handlers ask for the system one.
        assertTrue(UIHandlerManager.getSystemUIHandler() instanceof UIHandlerLinux);
        assertEquals(UIManager.getCrossPlatformLookAndFeelClassName(), UIHandlerManager.getSystemUIHandler().getLookAndFeel());
        assertEquals(UIManager.getSystemLookAndFeelClassName(), new UIHandlerWindows().getLookAndFeel());
        assertEquals(UIManager.getSystemLookAndFeelClassName(), new UIHandlerMac().getLookAndFeel());
    }

    @Test
    public void dialogsReportTheChoiceToTheCallback() throws Exception {
        File chosen = File.createTempFile("chosen", ".ipsw");
        for (UIHandler handler : new UIHandler[]{UIHandlerManager.getSystemUIHandler(), new UIHandlerMac()}) {
            final List<Integer> options = new ArrayList<Integer>();
            press("OK");
            handler.showMessage(null, "hello", "Title", JOptionPane.INFORMATION_MESSAGE);

            press("Delete");
            handler.showOptionDialog(null, "Which?", "Title", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, new Object[]{"Keep", "Delete", "Cancel"}, "Keep", options::add);

            JFileChooser chooser = new JFileChooser(chosen.getParentFile());
            chooser.setSelectedFile(chosen);
            press("Open");
            handler.showOpenDialog(chooser, null, options::add);
            press("Cancel");
            handler.showOpenDialog(new JFileChooser(), null, options::add);

            // The expected order is option index 1 for Delete, then approve for Open and cancel
            // for Cancel; showMessage adds nothing to the list.
            assertEquals(handler.toString(), Arrays.asList(1, JFileChooser.APPROVE_OPTION, JFileChooser.CANCEL_OPTION), options);
            // Approving the dialog leaves the chooser's selected file unchanged.
            assertEquals(chosen, chooser.getSelectedFile());
        }
    }
}
