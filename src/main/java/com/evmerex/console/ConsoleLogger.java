/*
 * Single-method callback that receives a line of text to log.
 */
package com.evmerex.console;

public interface ConsoleLogger {
	public void consoleLog(String text);
}
