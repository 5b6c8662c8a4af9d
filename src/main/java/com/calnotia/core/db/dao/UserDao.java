/*
 * Wraps the ORMLite dao for tab_user_info. Plain inserts, full reads, emptiness checks and id
 * lookups are passed to BaseDao helpers, while contact lists, nickname search, id-list lookup and
 * deletion build their own queries. Each builder-based method calls close() in finally and returns
 * null if the query throws. The two insert-or-update methods and deleteById are synchronized on
 * the instance.
 */
package com.calnotia.core.db.dao;

import android.content.Context;

import com.calnotia.core.db.model.UserInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class UserDao extends BaseDao<UserInfo> {

    private Dao<UserInfo, Integer> mDao;

    public UserDao(Context context) {
        super(context);

        mDao = getDBHelper().getUserDao();
    }

    public synchronized void insertOrUpdate(UserInfo info) {
        insertOrupdate(info, mDao);
    }

    public synchronized void insertOrUpdate(List<UserInfo> list) {
        insertOrupdate(list, mDao);
    }

    public List<UserInfo> getAll() {
        return getAll(mDao);
    }

    /**
     * Keeps only rows whose relation is 2 (contacts, per UserInfo) and sorts them by first_char;
     * the true flag makes the order ascending.
     */
    public List<UserInfo> getFriendsDescByFirstChar() {
        QueryBuilder<UserInfo, Integer> qb = mDao.queryBuilder();
        List<UserInfo> list = null;

        try {
            qb.orderBy("first_char", true).where().eq("relation", "2");
            list = mDao.query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }

        return list;
    }

    public List<UserInfo> getSearchList(String keyWord) {
        QueryBuilder<UserInfo, Integer> qb = mDao.queryBuilder();
        List<UserInfo> list = null;

        try {
            // The keyword is wrapped in % wildcards, so it matches anywhere in nick_name, e.g.
            // "li" matches "Olivia"; a null keyword becomes the literal "%null%".
            qb.orderBy("first_char", true).where().eq("relation", "2").and()
                    .like("nick_name", "%" + keyWord + "%");

            list = mDao.query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }

        return list;
    }

    public synchronized void deleteById(long userId) {
        DeleteBuilder<UserInfo, Integer> db = mDao.deleteBuilder();

        try {
            db.where().eq("user_id", userId);
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }
    }

    public boolean isEmpty() {
        return isTableEmpty(mDao);
    }

    public List<UserInfo> getListIdIn(List<Long> userIds) {
        // A null or empty id list returns null without touching the database.
        if (userIds == null || userIds.size() < 1) {
            return null;
        }

        QueryBuilder<UserInfo, Integer> qb = mDao.queryBuilder();
        List<UserInfo> list = null;

        try {
            // Builds a SQL IN clause, so ids with no matching row are simply absent from the
            // result.
            qb.where().in("user_id", userIds);
            list = mDao.query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }

        return list;
    }

    public UserInfo getUserInfoById(long userId) {
        // The long id is narrowed to int to fit the Integer-keyed dao, so ids outside the int
        // range lose their high bits.
        return queryById(mDao, (int)userId);
    }
}
