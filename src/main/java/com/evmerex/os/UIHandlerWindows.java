/*
 * Blocking Swing dialogs: each method waits for the user, then passes the result straight to the
 * callback on the calling thread.
 */
package com.evmerex.os;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class UIHandlerWindows implements UIHandler {
	public String getLookAndFeel() {
		// Falls back to the cross-platform look and feel if the system one throws.
		try {
			return UIManager.getSystemLookAndFeelClassName();
		} catch (Exception e) {
			return UIManager.getCrossPlatformLookAndFeelClassName();
		}
	}

	public void showMessage(Component parent, Object message, String title, int messageType) {
		JOptionPane.showMessageDialog(parent, message, title, messageType);
	}

	public void showOpenDialog(JFileChooser fc, Component parent, UIHandlerCallback callback) {
		int option = fc.showOpenDialog(parent);
		callback.optionSelected(option);
	}
	
	public void showOptionDialog(Component parent, Object msgObj, String title, int optionType, int messageType, Icon icon, Object[] options, Object defaultO, UIHandlerCallback callback) {
		// The option is the index into options, or JOptionPane.CLOSED_OPTION if the dialog is
		// closed.
		int option = JOptionPane.showOptionDialog(parent, msgObj, title, optionType, messageType, icon, options, defaultO);
		callback.optionSelected(option);
	}
}
