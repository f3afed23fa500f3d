/*
 * Stand-in for the Quaqua look and feel library: only the members the program calls.
 */
package ch.randelshofer.quaqua;

import java.util.EventObject;

public class SheetEvent extends EventObject {
	private final int option;

	public SheetEvent(Object source, int option) {
		super(source);
		this.option = option;
	}

	/**
	 * The index of the chosen option, the file chooser's result code, or -1 when closed.
	 */
	public int getOption() {
		return option;
	}
}
