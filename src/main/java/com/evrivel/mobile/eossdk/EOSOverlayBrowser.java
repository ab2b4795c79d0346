/*
 * Wraps one WebView that is added over the game's Activity with addContentView and placed there by
 * FrameLayout margins. The game's side drives it through LoadURL, SetDisplaySettings, EvaluateJS,
 * InvokeJavascriptCallback and EndWebview. The page reaches back through JavascriptBridge, which
 * forwards each call to the shared widget manager, tagged with this browser's OverlayId.
 * Navigation that the page starts goes through only to hosts in the domains given by the latest
 * LoadURL. Once EndWebview has run, every later script call returns false.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Locale;

import org.json.JSONObject;

/**
One overlay's WebView, shown over the game's Activity. The page reaches the native SDK through the
"EOSOverlay" JavaScript bridge, and navigation is kept inside the allowed domains.
*/
public final class EOSOverlayBrowser {
	public final EOSOverlayId OverlayId;
	private final Activity activity;
	private final WebView webView;
	private volatile EOSOverlayWebviewDisplaySettings displaySettings;
	/**
	 * Starts empty, so all navigation is refused until LoadURL gives domains; a null array from
	 * LoadURL also refuses everything.
	 */
	private volatile String[] allowedDomains = new String[0];
	private volatile boolean ended = false;

	public EOSOverlayBrowser(Activity activity, EOSOverlayId overlayId, String userAgent, EOSOverlayWebviewDisplaySettings displaySettings) {
		this.OverlayId = overlayId;
		this.activity = activity;
		this.displaySettings = displaySettings;
		webView = new WebView(activity);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// A null or empty agent keeps the WebView's default string.
		if (userAgent != null && !userAgent.isEmpty()) {
			settings.setUserAgentString(userAgent);
		}
		// With multiple windows on, window.open reaches the chrome client's onCreateWindow instead
		// of loading in this view.
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new EOSOverlayWebChromeClient(activity, overlayId));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Returning false lets the WebView load the URL itself, and returning true cancels
				// the navigation.
				if (isAllowedHost(request.getUrl().getHost())) {
					return false;
				}
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.shouldOverrideUrlLoading, Refused navigation outside the allowed domains, URL: " + EOSLog.Redact(request.getUrl().toString()));
				return true;
			}
		});
		webView.addJavascriptInterface(new JavascriptBridge(), "EOSOverlay");
		activity.addContentView(webView, layoutParams(displaySettings));
	}

	/**
	 * FrameLayout params fit because addContentView puts the view in the content FrameLayout; X
	 * 10, Y 20, Width 300 and Height 200 give margins 10,20 and size 300x200.
	 */
	private static FrameLayout.LayoutParams layoutParams(EOSOverlayWebviewDisplaySettings displaySettings) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(displaySettings.Width, displaySettings.Height);
		params.leftMargin = displaySettings.X;
		params.topMargin = displaySettings.Y;
		return params;
	}

	/** True when the host is an allowed domain or a subdomain of one. */
	private boolean isAllowedHost(String host) {
		// The array is read once, so a LoadURL on another thread can't swap it during the loop.
		String[] domains = allowedDomains;
		if (host == null || domains == null) {
			return false;
		}
		for (String domain : domains) {
			if (domain != null && (host.equalsIgnoreCase(domain) || host.toLowerCase(Locale.ROOT).endsWith("." + domain.toLowerCase(Locale.ROOT)))) {
				return true;
			}
		}
		return false;
	}

	public void LoadURL(String url, String[] allowedDomains, EOSOverlayWebviewDisplaySettings displaySettings) {
		// Domains are set before loading, so navigations during this load are checked against
		// them.
		this.allowedDomains = allowedDomains;
		SetDisplaySettings(displaySettings);
		EOSLog.Overlay.Verbose(OverlayId + " EOSOverlayBrowser.LoadURL, URL: " + EOSLog.Redact(url));
		webView.loadUrl(url);
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings() {
		return displaySettings;
	}

	public void SetDisplaySettings(EOSOverlayWebviewDisplaySettings displaySettings) {
		this.displaySettings = displaySettings;
		// The field changes at once, but the layout is applied on the UI thread: right away if the
		// caller is already there, otherwise later. The lambda uses the parameter, so each call
		// applies its own settings.
		activity.runOnUiThread(() -> webView.setLayoutParams(layoutParams(displaySettings)));
	}

	/**
	 * True means the script was handed to the WebView, not that it ran; false comes only after
	 * EndWebview.
	 */
	public boolean EvaluateJS(long requestId, boolean logResult, String js) {
		if (ended) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EvaluateJS, Browser has ended, RequestId: " + requestId);
			return false;
		}
		webView.evaluateJavascript(js, !logResult ? null : result ->
				EOSLog.OverlayInternal.Verbose(OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + requestId + ", Result: " + EOSLog.Redact(result)));
		return true;
	}

	/** Hands the native side's answer to the page's EOSOverlay_OnJavascriptCallback. */
	public boolean InvokeJavascriptCallback(String javascriptData, long callbackId, boolean completed) {
		// For data say "hi", callback 4 and completed true, this runs
		// EOSOverlay_OnJavascriptCallback(4, "say \"hi\"", true); quote makes any data a
		// JavaScript string literal.
		return EvaluateJS(callbackId, false, "EOSOverlay_OnJavascriptCallback(" + callbackId + ", " + JSONObject.quote(javascriptData) + ", " + completed + ");");
	}

	public void EndWebview(boolean includeDiskFiles) {
		// Set first, so script calls are refused at once while teardown is still running.
		ended = true;
		webView.stopLoading();
		webView.clearCache(includeDiskFiles);
		ViewGroup parent = (ViewGroup) webView.getParent();
		if (parent != null) {
			parent.removeView(webView);
		}
		webView.destroy();
	}

	/**
	The page's side of the bridge, added to the WebView as "EOSOverlay".
	*/
	public final class JavascriptBridge {
		@JavascriptInterface
		public long GetNextJavascriptCallbackId() {
			return EOSOverlay.GetWidgetManager().GetNextJavascriptCallbackId();
		}

		@JavascriptInterface
		public void ExecuteJavascriptFunction(long callbackId, String javascriptContextString) {
			// The ids sent on come from this browser's OverlayId, never from the page.
			EOSOverlay.GetWidgetManager().OnExecuteJavascriptFunction(OverlayId, callbackId, javascriptContextString);
		}
	}
}
