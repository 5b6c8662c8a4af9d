/*
 * Orders UserInfo records by firstChar, so "@" sorts before every other value, "#" sorts after
 * every other value, and all other values compare as plain strings.
 */
package com.calnotia.core;

import com.calnotia.core.db.model.UserInfo;

import java.util.Comparator;

/**
 * 联系人首字母比较规则
 */
public class ContactPinyinComparator implements Comparator<UserInfo> {
    @Override
    public int compare(UserInfo lhs, UserInfo rhs) {

        if (("@".equals(lhs.firstChar) || "#".equals(lhs.firstChar)) && lhs.firstChar.equals(rhs.firstChar)) {
            return 0;
        } else if ("@".equals(lhs.firstChar) || "#".equals(rhs.firstChar)) {
            return -1;
        } else if ("#".equals(lhs.firstChar) || "@".equals(rhs.firstChar)) {
            return 1;
        } else {
            return lhs.firstChar.compareTo(rhs.firstChar);
        }
    }
}
