/*
 * Robolectric tests that drive the shared widget manager as the native SDK would, and check the
 * WebViews it makes through their shadows. Each test builds a fresh Activity, but the manager and
 * ShadowEOSOverlay.Calls are static and outlive a test, so every test uses its own instance id and
 * reads Calls from a saved size. The helpers open an overlay, fake WebView requests and popups,
 * and read back the last log line.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEOSOverlay.class)
public class EOSOverlayTest {
	private Activity activity;
	private EOSOverlayWidgetManager manager;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Init points the library at this test's Activity; without it, EOSSDK would still hold the
		// previous test's Activity.
		EOSSDK.Init(activity);
		manager = EOSOverlay.GetWidgetManager();
	}

	/**
	 * The URL ends in the browser id, so (1, 1) loads ".../1"; the last content child is the
	 * newest WebView, because each browser adds its view with addContentView.
	 */
	private WebView load(EOSOverlayId id, String[] allowedDomains, EOSOverlayWebviewDisplaySettings settings) {
		manager.LoadURL(id, "https://overlay.example.com/" + id.BrowserId, allowedDomains, "TestGame/2", settings);
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (WebView) content.getChildAt(content.getChildCount() - 1);
	}

	/**
	 * The browser's navigation check reads only getUrl; the other methods return fixed values that
	 * just fill the interface.
	 */
	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	private static String lastLog(String tag, int priority) {
		// Keeps the messages of the given priority, and reduce keeps the last one; null comes back
		// when that tag logged nothing at that priority.
		return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.type == priority).reduce((a, b) -> b).map(item -> item.msg).orElse(null);
	}

	@Test
	public void loadUrlOpensWebViewAndReplacesAnOpenOne() {
		EOSOverlayId id = new EOSOverlayId(1, 1);
		// Null settings make the manager fall back to defaults, which this test expects to be
		// MATCH_PARENT both ways.
		WebView first = load(id, null, null);
		assertEquals("https://overlay.example.com/1", shadowOf(first).getLastLoadedUrl());
		assertEquals("TestGame/2", first.getSettings().getUserAgentString());
		EOSOverlayWebviewDisplaySettings defaults = manager.GetDisplaySettings(id);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, first.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, defaults.Height);

		EOSOverlayBrowser firstBrowser = manager.FindBrowser(id);
		// Loading the same id again must destroy and detach the first WebView and register a new
		// browser; the URL is ".../1" again because the browser id is still 1.
		WebView second = load(id, null, null);
		assertTrue(shadowOf(first).wasDestroyCalled());
		assertNull(first.getParent());
		assertNotSame(firstBrowser, manager.FindBrowser(id));
		assertEquals("https://overlay.example.com/1", shadowOf(second).getLastLoadedUrl());
	}

	@Test
	public void endWebviewDestroysAndUnregisters() {
		EOSOverlayId id = new EOSOverlayId(2, 1);
		WebView webView = load(id, null, null);
		EOSOverlayBrowser browser = manager.FindBrowser(id);
		manager.EndWebview(id, 5);
		assertTrue(shadowOf(webView).wasDestroyCalled());
		assertTrue(shadowOf(webView).wasClearCacheCalled());
		assertNull(manager.FindBrowser(id));
		// The old browser object refuses scripts through its ended flag, so EvaluateJS returns
		// false.
		assertFalse(browser.EvaluateJS(6, false, "1"));

		manager.EndWebview(new EOSOverlayId(2, 9), 7);
		assertTrue(lastLog("EOSOverlay", Log.WARN).contains("EndWebview, No such browser"));
	}

	@Test
	public void evaluateJsRunsInThatOverlaysPage() {
		EOSOverlayId id = new EOSOverlayId(3, 1);
		WebView webView = load(id, null, null);
		manager.EvaluateJS(id, 8, "document.title");
		assertEquals("document.title", shadowOf(webView).getLastEvaluatedJavascript());

		// (3, 2) was never loaded, so the script must not reach the (3, 1) page.
		manager.EvaluateJS(new EOSOverlayId(3, 2), 9, "other()");
		assertEquals("document.title", shadowOf(webView).getLastEvaluatedJavascript());
	}

	@Test
	public void setDisplaySettingsMovesAndResizes() {
		EOSOverlayId id = new EOSOverlayId(4, 1);
		WebView webView = load(id, null, null);
		EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
		settings.X = 10;
		settings.Y = 20;
		settings.Width = 300;
		settings.Height = 200;
		assertTrue(manager.SetDisplaySettings(id, settings));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		// The settings class has no equals of its own, so this checks that the very object passed
		// in is stored.
		assertEquals(settings, manager.GetDisplaySettings(id));

		EOSOverlayId unknown = new EOSOverlayId(4, 2);
		assertFalse(manager.SetDisplaySettings(unknown, settings));
		assertNull(manager.GetDisplaySettings(unknown));
	}

	@Test
	public void pageCallReachesNativeSideAndItsAnswerReachesThePage() {
		EOSOverlayId id = new EOSOverlayId(5, 3);
		ShadowWebView page = shadowOf(load(id, null, null));
		EOSOverlayBrowser.JavascriptBridge bridge = (EOSOverlayBrowser.JavascriptBridge) page.getJavascriptInterface("EOSOverlay");
		long callbackId = bridge.GetNextJavascriptCallbackId();
		// Calls is shared by all tests, so its size before the page call is the index of this
		// test's first entry.
		int calls = ShadowEOSOverlay.Calls.size();
		bridge.ExecuteJavascriptFunction(callbackId, "ctx");
		assertEquals(new ShadowEOSOverlay.Call(5, 3, "ctx"), ShadowEOSOverlay.Calls.get(calls));
		bridge.ExecuteJavascriptFunction(callbackId, "again");
		assertEquals(calls + 1, ShadowEOSOverlay.Calls.size());

		// JSONObject.quote turns the data into a JavaScript string literal, so say "hi" arrives as
		// "say \"hi\"".
		manager.InvokeJavascriptCallback("say \"hi\"", 5, callbackId, true);
		String answer = "EOSOverlay_OnJavascriptCallback(" + callbackId + ", \"say \\\"hi\\\"\", true);";
		assertEquals(answer, page.getLastEvaluatedJavascript());
		// A callback id is answered only once, so the second answer must not reach the page.
		manager.InvokeJavascriptCallback("twice", 5, callbackId, false);
		assertEquals(answer, page.getLastEvaluatedJavascript());

		long otherId = bridge.GetNextJavascriptCallbackId();
		bridge.ExecuteJavascriptFunction(otherId, "ctx");
		// Instance 5 asked for this callback, so an answer from instance 6 must not reach this
		// page.
		manager.InvokeJavascriptCallback("wrong", 6, otherId, true);
		assertEquals(answer, page.getLastEvaluatedJavascript());
	}

	@Test
	public void navigationStaysInsideAllowedDomains() {
		WebView webView = load(new EOSOverlayId(6, 1), new String[] {"example.com"}, null);
		// Browser (6, 2) has null domains, so it refuses every navigation, even to example.com.
		WebView closed = load(new EOSOverlayId(6, 2), null, null);
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://example.com/a")));
		// Hosts compare without case and subdomains count, while "badexample.com" fails because a
		// match needs the dot before the domain.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://shop.EXAMPLE.com/a")));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://badexample.com/a")));
		assertTrue(shadowOf(closed).getWebViewClient().shouldOverrideUrlLoading(closed, request("https://example.com/a")));
	}

	private WebView openPopup(WebView webView) {
		// WebView hands a popup back through a Message that holds a WebViewTransport; returning
		// true from onCreateWindow means the chrome client accepted and put its popup WebView
		// there.
		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		WebView.WebViewTransport transport = webView.new WebViewTransport();
		message.obj = transport;
		assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
		return transport.getWebView();
	}

	@Test
	public void popupNavigationGoesToAnExternalAppOrTheClipboard() {
		WebView popup = openPopup(load(new EOSOverlayId(7, 1), null, null));
		// The popup opens the link in an external app with ACTION_VIEW, returns true and is then
		// expected to be destroyed.
		assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://news.example.org/")));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://news.example.org/", intent.getDataString());
		assertTrue(shadowOf(popup).wasDestroyCalled());

		// With checkActivities on, Robolectric throws ActivityNotFoundException when no app takes
		// the intent, so the client must return false and copy the URL to the clipboard instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		popup = openPopup(load(new EOSOverlayId(7, 2), null, null));
		assertFalse(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://help.example.org/")));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://help.example.org/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void consoleIsLoggedByLevelRedactedAndPermissionsAreDenied() {
		WebView webView = load(new EOSOverlayId(8, 1), null, null);
		ConsoleMessage.MessageLevel[] levels = {ConsoleMessage.MessageLevel.DEBUG, ConsoleMessage.MessageLevel.TIP, ConsoleMessage.MessageLevel.WARNING, ConsoleMessage.MessageLevel.ERROR};
		int[] priorities = {Log.VERBOSE, Log.INFO, Log.WARN, Log.ERROR};
		for (int i = 0; i < levels.length; i++) {
			assertTrue(shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("token=secret" + i, "page.js", 12, levels[i])));
			assertEquals("[Overlay 8:1] EOSWebChromeClient, [console] <redacted 13 chars> at 12: page.js", lastLog("EOSOverlayInternal", priorities[i]));
		}

		boolean[] denied = {false};
		// The chrome client must deny the page's camera request rather than grant it.
		shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
			public Uri getOrigin() { return Uri.parse("https://example.com"); }
			public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
			public void grant(String[] resources) { }
			public void deny() { denied[0] = true; }
		});
		assertTrue(denied[0]);
	}
}
