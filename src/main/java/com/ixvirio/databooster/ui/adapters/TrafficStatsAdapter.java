package com.ixvirio.databooster.ui.adapters;

/**
 * Implemented by views whose percentages depend on the boost's total traffic.
 */
public interface TrafficStatsAdapter {
	/**
	 * Sets the total traffic for the boost. It can be used for percentage
	 * calculation.
	 */
	public void setTotalBytes(long totalBytes);
}
