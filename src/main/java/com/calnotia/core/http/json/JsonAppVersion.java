/*
 * GET for common.version, with no parameters besides the method.
 */
package com.calnotia.core.http.json;

public class JsonAppVersion extends BaseGetJson {
    @Override
    public String getMethod() {
        return "common.version";
    }
}
