/*
 * Callback that receives the cached JSON string, empty when nothing is cached.
 */
package com.calnotia.core.http;

public interface ILocalHandler {

    public void onSuccessed(String json);

}
