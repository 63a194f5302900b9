/*
 * Declares one callback, onExit, taking no arguments and returning nothing.
 */
package com.bralaria.qm;

public interface MIAPIExitListener {
	void onExit();
}
