package com.obvifen.palm.capture;

/**
 * Keys for the values stored in SharedPreferences.
 * 
 */
public final class PreferencesKeys {

	// SharedPreferences
	public static final String SHARED_PREFERENCE_NAME = "flash";

	// SharedPreferences value key: FLASH MODE
	public static final String KEY_FLASH_MODE = "flash_mode";

	// SharedPreferences value key: REVERSE IMAGE
	public static final String KEY_REVERSE_IMAGE = "preferences_reverse_image";

	// SharedPreferences value key: FRONT LIGHT MODE
	public static final String KEY_FRONT_LIGHT = "preferences_front_light";
	
	// SharedPreferences value key: SCARE RATE
	public static final String SHARED_PREFERENCE_SCARE_RATE = "shared_preference_scare_rate";

}
