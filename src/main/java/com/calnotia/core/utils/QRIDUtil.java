/*
 * Maps an id to the lowercase hex of 2014 + 2*id and back; for example, 5 becomes "7e8".
 */
package com.calnotia.core.utils;

public class QRIDUtil {
	
	// id*2+2014 后转为十六进制
	public static final String encode(long id){
		return Long.toHexString(2014+id*2).toLowerCase();
	}
	
	public static final long decode(String id){
		id = id.toUpperCase();
		long trueId = (Long.parseLong(id, 16)-2014)/2;
		return trueId;
	}

}
