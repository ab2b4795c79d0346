/*
 * Plain mutable settings: X and Y become the WebView's left and top margins, and Width and Height
 * its layout size, so MATCH_PARENT stays valid.
 */
package com.evrivel.mobile.eossdk;

import android.view.ViewGroup;

/**
Where an overlay's WebView stands over the Activity, in pixels. The defaults cover the whole window.
*/
public final class EOSOverlayWebviewDisplaySettings {
	public int X = 0;
	public int Y = 0;
	public int Width = ViewGroup.LayoutParams.MATCH_PARENT;
	public int Height = ViewGroup.LayoutParams.MATCH_PARENT;
}
