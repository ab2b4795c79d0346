/*
 * Holds the process's one widget manager, created when the class loads and returned by every
 * GetWidgetManager call, and declares the native entry through which a page's call leaves Java
 * with its instance and browser ids.
 */
package com.evrivel.mobile.eossdk;

/**
The bridge to the native SDK: it shares the process's one widget manager and forwards the page's calls.
*/
public final class EOSOverlay {
	private static final EOSOverlayWidgetManager widgetManager = new EOSOverlayWidgetManager();

	private EOSOverlay() {
	}

	public static EOSOverlayWidgetManager GetWidgetManager() {
		return widgetManager;
	}

	/** Implemented by the native SDK: a page's call, whose context string holds the callback id. */
	public static native void OnExecuteJavascriptFunction(long instanceId, long browserId, String javascriptContextString);
}
