/*
 * Routes the library's messages to android.util.Log: each Category holds one tag and its methods
 * pick the priority, while Redact lets callers log text that may hold page data by its length
 * only.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

/**
The library's log categories, each written to android.util.Log under its own tag.
*/
public final class EOSLog {
	public static final Category Eos = new Category("EOSSDK");
	public static final Category Overlay = new Category("EOSOverlay");
	public static final Category OverlayInternal = new Category("EOSOverlayInternal");

	private EOSLog() {
	}

	/** Hides the given text, which may carry URLs or page data, and keeps only its length. */
	public static String Redact(String text) {
		// Null counts as 0 chars, and "token=secret0" gives "<redacted 13 chars>".
		return "<redacted " + (text == null ? 0 : text.length()) + " chars>";
	}

	public static final class Category {
		private final String tag;

		private Category(String tag) {
			this.tag = tag;
		}

		/**
		 * Writes at the same VERBOSE priority as Verbose, so the two can't be told apart in the
		 * log.
		 */
		public void VeryVerbose(String message) { Log.println(Log.VERBOSE, tag, message); }
		public void Verbose(String message) { Log.println(Log.VERBOSE, tag, message); }
		public void Log(String message) { Log.println(Log.INFO, tag, message); }
		public void Warning(String message) { Log.println(Log.WARN, tag, message); }
		public void Error(String message) { Log.println(Log.ERROR, tag, message); }
	}
}
