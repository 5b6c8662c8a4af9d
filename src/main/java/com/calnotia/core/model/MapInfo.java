/*
 * Holds one key-value pair read from the keys k and v; the no-arg constructor leaves id at 0 and
 * name null.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

public class MapInfo {
	@SerializedName("k")
	public long   id;
	@SerializedName("v")
	public String name;
	
	public MapInfo() {
		super();
	}
	
	public MapInfo(long key,String value) {
		super();
		id = key;
		name = value;
	}
}
