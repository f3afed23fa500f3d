/*
 * A NativeLong, so its width follows the platform's C long.
 */
package com.evmerex.jna.cf;

import com.sun.jna.NativeLong;

public class CFIndex extends NativeLong { }
