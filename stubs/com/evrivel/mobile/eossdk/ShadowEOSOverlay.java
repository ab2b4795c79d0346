// Stand-in for the native SDK (a C++ library that can't be had here): a Robolectric shadow of
// EOSOverlay whose OnExecuteJavascriptFunction records each call that the pages make, in order,
// for the host's code to read and answer through EOSOverlayWidgetManager.InvokeJavascriptCallback.
package com.evrivel.mobile.eossdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EOSOverlay.class)
public class ShadowEOSOverlay {
	public record Call(long InstanceId, long BrowserId, String JavascriptContextString) {
	}

	public static final List<Call> Calls = new CopyOnWriteArrayList<>();

	@Implementation
	protected static void OnExecuteJavascriptFunction(long instanceId, long browserId, String javascriptContextString) {
		Calls.add(new Call(instanceId, browserId, javascriptContextString));
	}
}
