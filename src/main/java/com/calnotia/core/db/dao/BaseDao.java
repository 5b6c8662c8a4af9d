/*
 * Wraps ORMLite DAO calls into insert, update, delete and query helpers. A subclass calls them
 * with its own Dao<T, Integer>, so the helpers take the DAO as an argument instead of holding one.
 * Each instance gets its OrmHelper from OrmHelper.getInstance() when it is constructed. Most
 * helpers then call close() on that helper, either in a finally block or on an early return for
 * null input. SQLException is caught and logged instead of rethrown, so callers see failure only
 * as false or null, or not at all for void helpers; delete is the one helper that lets it out.
 */
package com.calnotia.core.db.dao;

import android.content.Context;
import android.util.Log;

import com.calnotia.core.db.OrmHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Dao基类
 *
 * @param <T> Model类型
 */
public class BaseDao<T> {
    private static final String TAG = BaseDao.class.getSimpleName();
    /**
     * Set while the object is constructed and never reassigned. Every helper and close() therefore
     * act on this one reference.
     */
    private OrmHelper mDbHelper = OrmHelper.getInstance();

    public BaseDao(Context ctx) {
        Log.i(TAG, "BaseDao()---> OrmHelper.getInstance()......mDbHelper=" + mDbHelper);
    }

    /**
     * 获取OrmHelper对象
     *
     * @return
     */
    protected OrmHelper getDBHelper() {
        return mDbHelper;
    }

    /**
     * 关闭数据库连接
     */
    protected void close() {
        // Guards against getInstance() having returned null; in that case close() does nothing.
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * 插入
     */
    protected void insert(T t, Dao<T, Integer> dao) {
        // A null object or null DAO ends the call early. close() is still called, so an early exit
        // ends the same way as a completed insert.
        if (t == null) {
            Log.i(TAG, "insert()---> t object is null!");
            close();
            return;
        }

        if (dao == null) {
            Log.i(TAG, "insert()---> dao is null!");
            close();
            return;
        }
        try {
            dao.create(t);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }
    }

    /**
     * 批量插入
     */
    protected void insert(final List<T> list, final Dao<T, Integer> dao) {
        // An empty list is treated like null: nothing is written and close() still runs.
        if (list == null || list.size() < 1) {
            Log.i(TAG, "insert()---> t list is null!");
            close();
            return;
        }

        if (dao == null) {
            Log.i(TAG, "insert()---> dao is null!");
            close();
            return;
        }
        try {
            // callBatchTasks turns auto-commit off, runs the loop and then turns it back on, so
            // all the creates run as one batch. An exception from any create escapes call() and is
            // caught below as a plain Exception.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (T info : list) {
                        dao.create(info);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
    }


    /**
     * 更新单个对象
     */
    protected void update(T t, Dao<T, Integer> dao) {
        if (t == null) {
            Log.i(TAG, "update()---> t is null");
            return;
        }

        if (dao == null) {
            Log.i(TAG, "update()---> dao is null!");
            close();
            return;
        }
        try {
            // update matches the row by the id held in t, so t must carry the id of a row that is
            // already stored.
            dao.update(t);
        } catch (SQLException e) {
            Log.e(TAG, "update", e);
        } finally {
            close();
        }
    }

    /**
     * 更新多个对象
     */
    protected void update(final List<T> list, final Dao<T, Integer> dao) {
        if (list == null || list.size() < 1) {
            Log.i(TAG, "update()---> t list is null!");
            close();
            return;
        }

        if (dao == null) {
            Log.i(TAG, "update()---> dao is null!");
            close();
            return;
        }
        try {
            // Same batching as the list insert, with dao.update applied to each element in list
            // order.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (T t : list) {
                        dao.update(t);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "update", e);
        } finally {
            close();
        }
    }


    /**
     * 插入或更新单个对象
     */
    protected void insertOrupdate(T t, Dao<T, Integer> dao) {
        if (t == null) {
            Log.i(TAG, "insertOrupdate()---> t is null");
            return;
        }

        if (dao == null) {
            Log.i(TAG, "insertOrupdate()---> dao is null!");
            close();
            return;
        }
        try {
            // createOrUpdate inserts when no row has t's id and updates that row otherwise.
            dao.createOrUpdate(t);
        } catch (SQLException e) {
            Log.e(TAG, "insertOrupdate", e);
        } finally {
            close();
        }
    }

    /**
     * 插入或更新多个对象
     */
    protected void insertOrupdate(final List<T> list, final Dao<T, Integer> dao) {
        if (list == null || list.size() < 1) {
            Log.i(TAG, "insertOrupdate()---> t list is null!");
            close();
            return;
        }

        if (dao == null) {
            Log.i(TAG, "insertOrupdate()---> dao is null!");
            close();
            return;
        }
        try {
            // Same batching as the list insert, with each element inserted or updated by its id.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (T t : list) {
                        dao.createOrUpdate(t);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "insertOrupdate", e);
        } finally {
            close();
        }

    }

    /**
     * 根据列值删除对象
     */
    protected boolean deleteBy(String column, Dao<T, Integer> dao, String id) {
        int num = 0;
        boolean flag = false;
        // Deletes every row whose column equals id, so zero, one or many rows can go. flag only
        // records that no SQLException occurred, so a match of 0 rows still returns true. Unlike
        // most helpers, this one does not call close().
        DeleteBuilder<T, Integer> builder = dao.deleteBuilder();
        try {
            builder.where().eq(column, id);
            num = builder.delete();
            Log.i(TAG, "deleteBy()---> num=" + num);
            flag = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 更新对象
     */
    protected boolean update(String column, Dao<T, Integer> dao, String value,
                             String whereColumn, String whereValue) {
        boolean flag = false;
        // Writes value into column on every row where whereColumn equals whereValue. The affected
        // count from update() is discarded, so true comes back even when no row matched.
        UpdateBuilder<T, Integer> builder = dao.updateBuilder();
        try {
            builder.updateColumnValue(column, value);
            builder.where().eq(whereColumn, whereValue);
            builder.update();
            flag = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * 根据ID查询对象
     */
    protected T queryById(Dao<T, Integer> dao, int id) {
        T t = null;
        try {
            // queryForId looks up the primary key and gives null when no row has that id. t also
            // stays null when the query throws.
            t = dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return t;
    }

    /**
     * 获取全部数据
     */
    protected List<T> getAll(Dao<T, Integer> dao) {
        QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
        List<T> list = null;
        try {
            // The prepared query has no where clause, so it returns every row. On SQLException the
            // result is null, not an empty list.
            PreparedQuery<T> preparedQuery = queryBuilder.prepare();
            list = dao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "getAll", e);
        } finally {
            close();
        }
        return list;
    }

    /**
     * 删除所有数据
     */
    protected void deleteAll(Dao<T, Integer> dao) {
        // A delete builder with no where clause removes every row of the table.
        DeleteBuilder<T, Integer> builder = dao.deleteBuilder();
        try {
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        close();
    }

    /**
     * 删除一条
     */
    protected void delete(Dao<T, Integer> dao, T object) throws SQLException {
        // SQLException propagates to the caller. close() runs only when the delete succeeds,
        // because it follows the call instead of sitting in a finally block.
        dao.delete(object);
        close();
    }


    /**
     * 条件查询
     */
    protected List<T> getListByColumnName(Dao<T, Integer> dao, String column, String value) {
        List<T> list = null;
        QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
        try {
            // Matches rows whose column equals value exactly. A query that matches nothing gives
            // an empty list; a failed query gives null.
            queryBuilder.where().eq(column, value);
            list = dao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return list;
    }

    /**
     * 判断整张表是否为空
     *
     * @param dao 表的Dao对象
     * @return
     */
    protected boolean isTableEmpty(Dao<T, Integer> dao) {
        try {
            try {
                // Reads every row just to test for emptiness and returns true when there are none.
                // A failed query falls through to false, so an error reads as "not empty".
                List<T> list = dao.queryForAll();
                return list == null || list.size() < 1;
            } catch (SQLException e) {
                Log.e(TAG, "isTableEmpty", e);
            }
        } finally {
            close();
        }
        return false;
    }
}
