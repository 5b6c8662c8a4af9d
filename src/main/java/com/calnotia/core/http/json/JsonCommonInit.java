/*
 * GET for common.init, with only the method parameter.
 */
package com.calnotia.core.http.json;

public class JsonCommonInit extends BaseGetJson {

    @Override
    public String getMethod() {
        return "common.init";
    }

}
