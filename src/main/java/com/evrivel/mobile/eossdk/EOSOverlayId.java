/*
 * An immutable pair of ids used as a value: equals and hashCode cover both fields, so ids built
 * from the same numbers find the same browser in a map, and toString gives the prefix that log
 * lines start with.
 */
package com.evrivel.mobile.eossdk;

/**
Names one overlay browser: the overlay object instance that owns it and the browser's own id.
*/
public final class EOSOverlayId {
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(long instanceId, long browserId) {
		this.InstanceId = instanceId;
		this.BrowserId = browserId;
	}

	/** The log prefix for an instance whose browser is unknown; ends in a space. */
	public static String UnknownBrowserIdString(long instanceId) {
		return "[Overlay " + instanceId + ":?] ";
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof EOSOverlayId)) {
			return false;
		}
		EOSOverlayId id = (EOSOverlayId) other;
		return id.InstanceId == InstanceId && id.BrowserId == BrowserId;
	}

	@Override
	public int hashCode() {
		// For (7, 1) this gives 7 * 31 + 1 = 218.
		return Long.hashCode(InstanceId) * 31 + Long.hashCode(BrowserId);
	}

	@Override
	public String toString() {
		return "[Overlay " + InstanceId + ":" + BrowserId + "]";
	}
}
