/*
 * Reuses the Windows dialogs but uses the cross-platform look and feel.
 */
package com.evmerex.os;

import javax.swing.UIManager;

public class UIHandlerLinux extends UIHandlerWindows {
	public String getLookAndFeel() {
		return UIManager.getCrossPlatformLookAndFeelClassName();
	}
}
