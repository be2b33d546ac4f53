/*
 * Holds a single public string field, mac, with no behaviour of its own.
 */
package com.renvovia.plugins.location;

public class WifiInfo {
	public String mac;
}
