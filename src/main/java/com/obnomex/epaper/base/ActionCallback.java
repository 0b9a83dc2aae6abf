/*
 * Single no-argument action callback.
 */
package com.obnomex.epaper.base;

public interface ActionCallback {
	void onAction();
}
