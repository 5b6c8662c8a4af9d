/*
 * Holds one compile-time debug flag, set to false.
 */
package com.obvifen.palm.log;

public class Switcher {

	/**
	 * Debug 总开关
	 */
	public static final boolean DEBUG = false; 
}
