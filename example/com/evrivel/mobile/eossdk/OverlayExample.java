// Plays the game's part: starts the library over an Activity, then drives one overlay as the
// native SDK would, with the stand-in of stubs/ receiving the page's call.
// Run: mvn -B test -Dtest=OverlayExample
package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric runs this on its main looper thread, and the ShadowEOSOverlay shadow takes the place
 * of the native OnExecuteJavascriptFunction, so page calls are recorded in ShadowEOSOverlay.Calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEOSOverlay.class)
public class OverlayExample {
	@Test
	public void run() throws Exception {
		// setup() takes the Activity through create, start and resume, which gives it the content
		// FrameLayout that overlays are added to.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EOSSDK.Init(activity);
		EOSOverlayWidgetManager manager = EOSOverlay.GetWidgetManager();
		EOSOverlayId overlayId = new EOSOverlayId(7, 1);

		manager.LoadURL(overlayId, "https://overlay.example.com/friends", new String[] {"example.com"}, "ExampleGame/1.0", null);
		// The browser adds its WebView with addContentView, so in this fresh Activity the first
		// and only overlay is child 0 of android.R.id.content.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView page = shadowOf(webView);
		System.out.println("Loaded: " + page.getLastLoadedUrl() + " as " + webView.getSettings().getUserAgentString());

		EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
		settings.X = 40;
		settings.Y = 20;
		settings.Width = 640;
		settings.Height = 360;
		// On the main thread runOnUiThread applies the layout at once, so the next line already
		// sees margins 40,20 and size 640x360.
		manager.SetDisplaySettings(overlayId, settings);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
		System.out.println("Placed at " + params.leftMargin + "," + params.topMargin + " size " + params.width + "x" + params.height);

		manager.EvaluateJS(overlayId, 1, "document.title");
		System.out.println("Script in page: " + page.getLastEvaluatedJavascript());

		// The page asks the native side for something through the "EOSOverlay" bridge.
		EOSOverlayBrowser.JavascriptBridge bridge = (EOSOverlayBrowser.JavascriptBridge) page.getJavascriptInterface("EOSOverlay");
		// The page sends the callback id both as the argument and inside the context string,
		// because the native side reads it from the string.
		long pageCallbackId = bridge.GetNextJavascriptCallbackId();
		bridge.ExecuteJavascriptFunction(pageCallbackId, "{\"callbackId\":" + pageCallbackId + ",\"function\":\"GetFriends\"}");
		// Calls is static and keeps every page call made in the JVM, so index 0 is this call only
		// when the example runs alone.
		ShadowEOSOverlay.Call call = ShadowEOSOverlay.Calls.get(0);
		System.out.println("Native side got: " + call);

		// The native side answers with the callback id that it read from the context string.
		long callbackId = new JSONObject(call.JavascriptContextString()).getLong("callbackId");
		// The answer is routed by instance 7 and the callback id, and it reaches the page as
		// EOSOverlay_OnJavascriptCallback(id, "{\"friends\":[\"Ada\"]}", true).
		manager.InvokeJavascriptCallback("{\"friends\":[\"Ada\"]}", call.InstanceId(), callbackId, true);
		System.out.println("Answer in page: " + page.getLastEvaluatedJavascript());

		manager.EndWebview(overlayId, 2);
		System.out.println("Web view destroyed: " + page.wasDestroyCalled() + ", browser registered: " + (manager.FindBrowser(overlayId) != null));
	}
}
