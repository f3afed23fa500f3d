/*
 * Stand-in for the Quaqua look and feel library: only the members the program calls.
 */
package ch.randelshofer.quaqua;

import java.util.EventListener;

public interface SheetListener extends EventListener {
	void optionSelected(SheetEvent evt);
}
