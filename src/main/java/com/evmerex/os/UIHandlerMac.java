/*
 * Shows each dialog as a Quaqua sheet on the parent window and relays the option from the sheet's
 * SheetListener to the UIHandlerCallback, so the result arrives when the sheet closes, not when
 * the method returns.
 */
package com.evmerex.os;

import ch.randelshofer.quaqua.JSheet;
import ch.randelshofer.quaqua.QuaquaManager;
import ch.randelshofer.quaqua.SheetEvent;
import ch.randelshofer.quaqua.SheetListener;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class UIHandlerMac implements UIHandler {
	public String getLookAndFeel() {
		return QuaquaManager.getLookAndFeelClassName();
	}

	public void showMessage(Component parent, Object message, String title, int messageType) {
		// Only message and messageType reach the sheet; title is not shown.
		JSheet.showMessageSheet(parent, message, messageType);
	}

	public void showOpenDialog(JFileChooser fc, Component parent, final UIHandlerCallback callback) {
		JSheet.showOpenSheet(fc, parent, new SheetListener() {
			public void optionSelected(SheetEvent evt) {
				callback.optionSelected(evt.getOption());
			}
		});
	}
	
	public void showOptionDialog(final Component parent, Object msgObj, String title, int optionType, int messageType, Icon icon, Object[] options, Object defaultO, final UIHandlerCallback callback) {
		// JSheet.showSheet takes a ready pane, so it is built here; title, optionType, messageType
		// and icon are not passed on, and the pane is PLAIN_MESSAGE.
		JOptionPane optionPane = new JOptionPane(msgObj, JOptionPane.PLAIN_MESSAGE);
		optionPane.setOptions(options);
		optionPane.setInitialValue(defaultO);
		optionPane.putClientProperty("Quaqua.OptionPane.destructiveOption", Integer.valueOf(1));
		JSheet.showSheet(optionPane, parent, new SheetListener() {
			public void optionSelected(SheetEvent evt) {
				callback.optionSelected(evt.getOption());
			}
		});
	}
}
