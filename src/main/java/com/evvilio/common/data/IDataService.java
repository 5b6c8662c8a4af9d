/*
 * A data source that can answer from a local cache or from the network.
 */
package com.evvilio.common.data;

public interface IDataService {
	
	void loadLocal(ILoaclHandler handler);
	
	void loadNetwork(BaseJsonHttpHandler handler);
}
