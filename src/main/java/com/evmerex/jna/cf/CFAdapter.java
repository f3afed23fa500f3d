/*
 * Empty abstract base class; subclasses inherit no fields or methods.
 */
package com.evmerex.jna.cf;

public abstract class CFAdapter {
}
