/*
 * Declares an empty public class with no fields or methods.
 */
package com.calnotia.core.widget;

public class YXSdkBindUtils {

}
