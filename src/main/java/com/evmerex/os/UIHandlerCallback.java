/*
 * Receives a dialog's result code, such as a JFileChooser or JOptionPane option.
 */
package com.evmerex.os;

public interface UIHandlerCallback {
	void optionSelected(int option);
}
