package com.evrivel.mobile.eossdk;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
A thread-safe data structure that contains a collection of browsers that are associated with an overlay object instance.
LoadURL, EvaluateJS, EndWebview and InvokeJavascriptCallback are run on the Android UI thread.
*/
public final class EOSOverlayWidgetManager {
	//Id index to an EOSOverlayBrowser with the EOSOverlayId.
    private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> browsers = new ConcurrentHashMap<>();

    //Id index allocator for callbacks on browsers.
    private final AtomicLong callbackIds = new AtomicLong();

    //Id index into the EOSOverlayId that waits for a callback.
	//The callback id is the index key.
    private final ConcurrentHashMap<Long, EOSOverlayId> overlayIdsByCallback = new ConcurrentHashMap<>();

    /**
     * The old browser must be unregistered before the new one registers, because RegisterBrowser
     * keeps an existing entry. If registration still fails, the unregistered browser is returned
     * and used anyway.
     */
    private EOSOverlayBrowser newBrowser(EOSOverlayId overlayId, String loadURL, String userAgent, EOSOverlayWebviewDisplaySettings displaySettings) {
        EOSOverlayBrowser browser = FindBrowser(overlayId);
        if ( browser != null ) {
            //Close a browser that is still open for the same overlay
            EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.NewBrowser, Received LoadURL request with browser already open. Closing existing browser, URL: " + EOSLog.Redact(loadURL)); 
            browser.EndWebview(false);
            UnregisterBrowser(browser);
        }

        browser = new EOSOverlayBrowser(EOSSDK.GetActivity(), overlayId, userAgent, displaySettings);
        if ( ! RegisterBrowser(browser, overlayId) ) {
            EOSLog.Overlay.Error(overlayId + " EOSOverlayWidgetManager.NewBrowser, Failed to create new Browser");
        }

        return browser;
    }

    private Void endBrowser(EOSOverlayId overlayId) {
        EOSOverlayBrowser browser = FindBrowser(overlayId);
        if ( browser == null ) {
            EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.EndWebview, No such browser can be found");
            return null;
        }
		
        browser.EndWebview(false);
        UnregisterBrowser(browser);
        return null;
    }

    private Boolean evaluateJs(EOSOverlayId overlayId, long requestId, String evalJS) {
        EOSOverlayBrowser browser = FindBrowser(overlayId);
        if ( browser == null ) {
            EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.EvaluateJS, Eval JS Failed because no such browser can be found, RequestId: " + requestId);
            return false;
        }

        return browser.EvaluateJS(requestId, true, evalJS);
    }

    private Boolean invokeCallback(long callbackId, long instanceId, String javascriptData, boolean completed) {
        // Retrieving removes the entry, so a callback id is consumed even when the checks below
        // reject it. A second invoke with the same id finds nothing.
        EOSOverlayId storedOverlayId = RetrieveOverlayIdForCallback(callbackId);

        if ( storedOverlayId == null ) {
            EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(instanceId)
                + "EOSOverlayWidgetManager.InvokeJavascriptCallback, No such callback can be found, CallbackId: " + callbackId);
            return false;
        }

        // The id only counts if it was stored for the same instance that now answers.
        if ( storedOverlayId.InstanceId != instanceId ) {
            EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(instanceId)
                + "EOSOverlayWidgetManager.InvokeJavascriptCallback, Mismatch between stored InstanceId and calling InstanceId, Stored OverlayId: " + storedOverlayId +
                ", CallbackId: " + callbackId);
            return false;
        }

        EOSOverlayBrowser browser = FindBrowser(storedOverlayId);
        if ( browser == null ) {
            EOSLog.Overlay.Warning(storedOverlayId + " EOSOverlayWidgetManager.InvokeJavascriptCallback, No such browser can be found");
            return false;
        }

        return browser.InvokeJavascriptCallback(javascriptData, callbackId, completed);
    }

    private Void loadUrlOnBrowser(EOSOverlayId overlayId, String loadURL, String userAgent, EOSOverlayWebviewDisplaySettings overlayWebViewDisplaySettings, String[] allowedDomains) {
        EOSOverlayBrowser browser = newBrowser(overlayId, loadURL, userAgent, overlayWebViewDisplaySettings);

        browser.LoadURL(loadURL, allowedDomains, overlayWebViewDisplaySettings);

        return null;
    }

    /**
     * The work is posted to the UI thread and the FutureTask is never read. An exception thrown
     * inside the task stays in the FutureTask and is never surfaced.
     */
    public void EndWebview(EOSOverlayId overlayId, long requestId) {
        FutureTask<Void> task = new FutureTask<>(() -> endBrowser(overlayId));
        EOSSDK.GetActivity().runOnUiThread(task);
        //Result is not currently processed.
    }

    public void EvaluateJS(EOSOverlayId overlayId, long requestId, String evalJS) {
        FutureTask<Boolean> task = new FutureTask<>(() -> evaluateJs(overlayId, requestId, evalJS) );
        EOSSDK.GetActivity().runOnUiThread(task);
        //Result is not currently processed.
    }

    public EOSOverlayBrowser FindBrowser( EOSOverlayId overlayId ) {
        return ( browsers.get( overlayId ) );
    }

    public EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId overlayId) {
    	EOSOverlayBrowser browser = FindBrowser(overlayId);

    	if (browser == null) {
			EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.GetDisplaySettings, No such browser can be found");
			// Returns null when no browser is registered for this id.
			return null;
		}

    	return browser.GetDisplaySettings();
	}

    /** Actively surface the next Id to guarantee that all Callbacks have unique identifiers */
    public long GetNextJavascriptCallbackId() {
		// Ids start at 0 and rise by one per call, e.g. 0, 1, 2. They are unique until the long
		// wraps.
		return callbackIds.getAndIncrement();
    }

    public void InvokeJavascriptCallback(String javascriptData, long instanceId, long callbackId, boolean completed) {
        FutureTask<Boolean> task = new FutureTask<>(() -> invokeCallback(callbackId, instanceId, javascriptData, completed) );
        EOSSDK.GetActivity().runOnUiThread(task);
        //Result is not currently processed.
    }

    public void LoadURL(EOSOverlayId overlayId, String loadURL, String[] allowedDomains, String userAgent, EOSOverlayWebviewDisplaySettings overlayWebViewDisplaySettings) {
		if ( overlayWebViewDisplaySettings == null ) {
			EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.LoadURL: no DisplaySettings, creating default ones instead");
		}
		// Defaulting happens on the calling thread, before the task is posted. The UI thread
		// therefore never sees null settings.
		final EOSOverlayWebviewDisplaySettings displaySettings = overlayWebViewDisplaySettings == null ? new EOSOverlayWebviewDisplaySettings() : overlayWebViewDisplaySettings;

        FutureTask<Void> task = new FutureTask<>(() -> loadUrlOnBrowser(overlayId, loadURL, userAgent, displaySettings, allowedDomains) );
        EOSSDK.GetActivity().runOnUiThread(task);
        //Result is not currently processed.
    }

    /** Invoke the same method on the EOSOverlay Object, after storing the overlay id for the callback */
    public void OnExecuteJavascriptFunction(EOSOverlayId overlayId, long callbackId, String javascriptContextString) {
        // The id is stored before the call is forwarded, so the answering InvokeJavascriptCallback
        // can find its browser. A duplicate callback id is rejected and nothing is forwarded.
        if ( ! StoreOverlayIdForCallback(overlayId, callbackId) ) {
            EOSLog.Overlay.Error(overlayId
                    + " EOSOverlayWidgetManager.OnExecuteJavascriptFunction, StoreOverlayIdForCallback failed, CallbackId: "
                    + callbackId + ", \n" + Log.getStackTraceString(new Exception()));
            return;
        }
        EOSOverlay.OnExecuteJavascriptFunction(overlayId.InstanceId, overlayId.BrowserId, javascriptContextString);
    }

    /** Register a browser under its overlay id, unless one is already registered. */
    public boolean RegisterBrowser( EOSOverlayBrowser browser, EOSOverlayId overlayId ) {
    	// Returns false and keeps the existing entry when the id is already taken.
    	return browsers.putIfAbsent(overlayId, browser) == null;
    }

    /** Pop the browser key of the EOSOverlay that has the sought callback ID. */
    public EOSOverlayId RetrieveOverlayIdForCallback(long callbackId) {
    	return overlayIdsByCallback.remove(callbackId);
    }

    /** Push through to the specific Browser the DisplaySettings that need to be set. */
    public boolean SetDisplaySettings(EOSOverlayId overlayId, EOSOverlayWebviewDisplaySettings displaySettings) {
        if ( displaySettings == null ) {
            EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.SetDisplaySettings: no DisplaySettings, creating default ones instead");
            displaySettings = new EOSOverlayWebviewDisplaySettings();
        }

    	EOSOverlayBrowser browser = FindBrowser(overlayId);

    	if ( browser == null ) {
            EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.SetDisplaySettings, No such browser can be found");
            return false;
        }

        browser.SetDisplaySettings(displaySettings);

    	return true;
	}

    /** Insert reference for the stored Overlay that will hold the eventual callback. */
    public boolean StoreOverlayIdForCallback(EOSOverlayId overlayId, long callbackId) {
        return overlayIdsByCallback.putIfAbsent(callbackId, overlayId) == null;
    }

    /** Remove a browser from the registry. */
    public boolean UnregisterBrowser( EOSOverlayBrowser browser ) {
        // Removal is by the browser's OverlayId key. Whatever browser is registered under that id
        // is removed, even if it is a different instance.
        return browsers.remove(browser.OverlayId) != null;
    }
}
