/*
 * Stand-in for the Quaqua look and feel library, which no package registry serves: only the
 * members the program calls. It hands on to Swing's own look and feel of the running system.
 */
package ch.randelshofer.quaqua;

import javax.swing.UIManager;

public class QuaquaManager {
	public static String getLookAndFeelClassName() {
		return UIManager.getSystemLookAndFeelClassName();
	}
}
