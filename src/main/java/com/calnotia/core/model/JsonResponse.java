/*
 * Wraps a reply's code and msg with a typed payload in data or user; the fields use their own
 * names as keys, and the code checks match BaseResponse.
 */
package com.calnotia.core.model;

public class JsonResponse<T> {
    public long code;
    public String msg;
    public T data;
    public T user; // 兼容登录

    public boolean isSuccessed() {
        return code == 200;
    }

    public boolean isNeedLogin() {
        return code == 102;
    }

    public boolean isReLogin() {
        return code == 101;
    }

}
