/*
 * Connects one overlay's WebView to the SDK log and keeps the page from opening its own windows or
 * prompts. Console output is logged at a matching level. A popup request gets a child WebView
 * whose first navigation is sent to an external ACTION_VIEW activity. When no activity can open
 * it, the URL is copied to the clipboard and, on older systems, shown in a toast. Geolocation,
 * dialog, permission and file-chooser callbacks are logged as unexpected, and permission requests
 * are denied.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.PersistableBundle;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
A web view chrome client that overrides various call to the browser in the overlay.
*/
public final class EOSOverlayWebChromeClient extends WebChromeClient {
	/**
	 * Prefixes every log line this client writes, so messages from several overlays can be told
	 * apart.
	 */
	public final EOSOverlayId OverlayId;
    private final Activity activity;
    /**
     * Holds the last toast shown, so a later failed launch can cancel it before showing its own.
     */
    private Toast toast = null;

	public EOSOverlayWebChromeClient(Activity activity, EOSOverlayId overlayId) {
		super();
		this.OverlayId = overlayId;
		this.activity = activity;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// Only the console text passes through Redact; the line number and source id are appended
		// unchanged.
		String message = this.OverlayId + " EOSWebChromeClient, [console] " + EOSLog.Redact(consoleMessage.message()) + " at " + consoleMessage.lineNumber() + ": " + consoleMessage.sourceId();
		switch (consoleMessage.messageLevel()) {
			case DEBUG: EOSLog.OverlayInternal.Verbose(message); break;
			case LOG:
			case TIP: EOSLog.OverlayInternal.Log(message); break;
			case WARNING: EOSLog.OverlayInternal.Warning(message); break;
			case ERROR: EOSLog.OverlayInternal.Error(message); break;
		}
		// Returning true marks the message as handled, so WebView does not also write it to its
		// default console log.
		return true;
	}

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The child WebView is created from the parent's context and is only used to catch the
        // popup's first navigation.
        WebView newWebView = new WebView(view.getContext());
        newWebView.setWebViewClient(new WebViewClient() {
            // Navigation from a popup window is handed to an external activity instead of the child WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intent intent = new Intent().
                        setAction(Intent.ACTION_VIEW).
                        addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK).
                        addCategory(Intent.CATEGORY_BROWSABLE).
                        setData(request.getUrl());

                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
					EOSLog.Eos.Error("Unable to find activity for launching URL. " + e.getMessage());// Display message to log about not finding the web URL invoked
					String url = request.getUrl().toString();

					// Copy the URL that could not be opened to the clipboard.
					ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					// Without a clipboard service the copy step is skipped and only the log entry
					// and toast remain.
					if (clipboard != null) {
						ClipData clip = ClipData.newPlainText("epic_url", url);
						PersistableBundle extras = new PersistableBundle();
						// Both branches set the same extra to false: the constant is used from API
						// 33, and the literal key on older systems.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false);
						} else {
							extras.putBoolean("android.content.extra.IS_SENSITIVE", false);
						}
						clip.getDescription().setExtras(extras);
						clipboard.setPrimaryClip(clip);
					}
					
					// Older versions show the URL in a toast.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
						// Two failed launches in a row cancel the first toast, so only the newest
						// URL stays on screen.
						if (toast != null) {
							toast.cancel();
						}
						toast = Toast.makeText(view.getContext(), url, Toast.LENGTH_LONG);
						toast.show();
					}
					return false;
                } finally {
					// Runs after both the successful launch and the failure path, so the popup
					// WebView is destroyed either way.
					view.destroy();
				}

                return true;
            }
		});

        // WebView places a WebViewTransport in the message; setting the child on it and sending
        // the message attaches it as the new window.
        WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport)resultMsg.obj;
        webViewTransport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsHidePrompt");
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsShowPrompt");
	}

	@Override
	public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onJsAlert");
		// Returning false leaves the dialog to WebView's default handling; confirm, prompt and
		// before-unload follow the same pattern.
		return false;
	}

	@Override
	public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult result) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onJsBeforeUnload");
		return false;
	}

	@Override
	public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onJsConfirm");
		return false;
	}

	@Override
	public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onJsPrompt");
		return false;
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onPermissionRequest");
		// Denying at once settles the request, so the page gets no camera, microphone or other
		// protected resource.
		request.deny();
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest request) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onPermissionRequestCanceled");
	}

	@Override
	public void onProgressChanged(WebView webView, int newProgress) {
		// The progress value runs from 0 to 100 and is logged only at the most detailed level.
		EOSLog.OverlayInternal.VeryVerbose(this.OverlayId + " EOSWebChromeClient onProgressChanged: " + newProgress + "%");
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onShowFileChooser");
		// Returning false means no chooser is shown, so filePathCallback is neither stored nor
		// called here.
		return false;
	}
}
