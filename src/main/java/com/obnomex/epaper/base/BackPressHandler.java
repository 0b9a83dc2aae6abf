/*
 * Lets a component consume a back press; true means it was handled.
 */
package com.obnomex.epaper.base;

public interface BackPressHandler {
	boolean handleBackPress();
}
