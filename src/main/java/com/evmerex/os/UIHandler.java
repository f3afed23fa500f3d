/*
 * Contract for platform-specific dialogs and look-and-feel choice; results go to a
 * UIHandlerCallback instead of a return value, so sheet-based implementations can report later.
 */
package com.evmerex.os;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JFileChooser;

public interface UIHandler {
	String getLookAndFeel();
	void showMessage(Component parent, Object message, String title, int messageType);
	void showOpenDialog(JFileChooser fc, Component parent, UIHandlerCallback callback);
	void showOptionDialog(Component parent, Object msgObj, String title, int optionType, int messageType, Icon icon, Object[] options, Object defaultO, UIHandlerCallback callback);
}
