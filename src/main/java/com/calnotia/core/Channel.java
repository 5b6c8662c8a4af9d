/*
 * Mutable static channel and version strings readable from anywhere in the app.
 */
package com.calnotia.core;

/**
 * 渠道信息
 */
public class Channel {
    public static String CHANNEL = "Test";
    public static String VERSION = "2.1.9";
}
