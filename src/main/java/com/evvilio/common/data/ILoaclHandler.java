/*
 * Callback that receives locally cached data as one string.
 */
package com.evvilio.common.data;

public interface ILoaclHandler {
	
	void onSuccessed(String cachedata);
}
