/*
 * Stand-in for the Quaqua look and feel library: only the members the program calls. A sheet is
 * shown as Swing's own modal dialog, and the choice is reported to the listener once it closes.
 */
package ch.randelshofer.quaqua;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class JSheet {
	public static void showMessageSheet(Component parent, Object message, int messageType) {
		JOptionPane.showMessageDialog(parent, message, null, messageType);
	}

	public static void showOpenSheet(JFileChooser chooser, Component parent, SheetListener listener) {
		listener.optionSelected(new SheetEvent(chooser, chooser.showOpenDialog(parent)));
	}

	public static void showSheet(JOptionPane pane, Component parent, SheetListener listener) {
		pane.createDialog(parent, null).setVisible(true);
		Object value = pane.getValue();
		int option = JOptionPane.CLOSED_OPTION;
		if (pane.getOptions() != null) {
			option = Arrays.asList(pane.getOptions()).indexOf(value);
		} else if (value instanceof Integer) {
			option = (Integer) value;
		}
		listener.optionSelected(new SheetEvent(pane, option));
	}
}
