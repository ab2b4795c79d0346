/*
 * Keeps the Activity in a volatile static so any thread sees the latest one; GetActivity gives
 * null before Init, and a later Init replaces the Activity.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;

/**
Holds the game's Activity, over which the overlays are shown.
*/
public final class EOSSDK {
	private static volatile Activity activity;

	private EOSSDK() {
	}

	/** Called once by the game at start with its Activity. */
	public static void Init(Activity gameActivity) {
		activity = gameActivity;
	}

	public static Activity GetActivity() {
		return activity;
	}
}
