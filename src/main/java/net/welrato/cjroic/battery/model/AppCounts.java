/*
 * Mutable counters that the app scan fills in and passes to its listener.
 */
package net.welrato.cjroic.battery.model;

public class AppCounts {
	public int APPS;
	public int RUNNING_APPS;
	public int DATA_USE_APPS;
}
