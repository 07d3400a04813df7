// Stand-in for microlog4android's LoggerFactory (microlog4android is served under no Maven group here):
// hands out the one Logger, which passes messages on to android.util.Log.
package com.google.code.microlog4android;

public class LoggerFactory {
	private static final Logger LOGGER = new Logger("piPOIAlert");

	public static Logger getLogger() {
		return LOGGER;
	}
}
