/*
 * Keeps a log of user actions in tab_user_action_line_info, where each row holds a slash-joined
 * action line and a matching slash-joined time line of epoch seconds. insert opens a new row, and
 * update appends to the newest row, meaning the one with the highest id. getListExceptLastOne
 * reads every row but the newest, and deleteDataExceptLastOne removes them, so the newest row
 * stays open for further appends. Row reads use raw SQL whose string arrays are mapped by column
 * position.
 */
package com.calnotia.core.db.dao;

import android.content.Context;
import android.text.TextUtils;

import com.calnotia.core.db.model.UserActionLineInfo;
import com.calnotia.core.model.ActionInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evvilio.common.utils.DigitalUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserActionLineDao extends BaseDao<UserActionLineInfo> {

    private Dao<UserActionLineInfo, Integer> mDao;

    /**
     * Columns come back in the order id, action_line, time_line, and getLastActionLineInfo reads
     * arr[0], arr[1] and arr[2] by that position.
     */
    private static final String SQL_GET_LAST_ACTION_LINE = "SELECT id,action_line,time_line FROM tab_user_action_line_info ORDER BY id DESC LIMIT 1";
    /**
     * The subquery yields the highest id; on an empty table it yields NULL, so the comparison
     * matches no row and nothing is listed.
     */
    private static final String SQL_GET_LIST_EXCEPT_LAST = "SELECT id,action_line,time_line FROM tab_user_action_line_info "
            + "WHERE id < (SELECT id FROM tab_user_action_line_info ORDER BY id DESC LIMIT 1)";
    /**
     * Uses the same highest-id subquery, so the newest row always survives; on an empty table the
     * NULL comparison deletes nothing.
     */
    private static final String SQL_DELETE = "DELETE FROM tab_user_action_line_info "
            + "WHERE id <(SELECT id FROM tab_user_action_line_info ORDER BY id DESC LIMIT 1)";

    public UserActionLineDao(Context context) {
        super(context);

        mDao = getDBHelper().getUserActionLineDao();
    }

    public void insert(String item) {
        // Integer division drops the milliseconds, e.g. 5000999 ms becomes "/5000"; only the time
        // line starts with a separator, and the action line does not.
        insert(new UserActionLineInfo(item, "/" + System.currentTimeMillis() / 1000), mDao);
    }

    /**
     * Returns true only when clearTable does not throw; the connection source is closed in finally
     * whether or not the clear succeeded.
     */
    public boolean deleteAll() {
        ConnectionSource cs = getDBHelper().getConnectionSource();
        boolean result = false;

        try {
            TableUtils.clearTable(cs, UserActionLineInfo.class);

            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * 获取最后一行数据
     * 
     * @return 最后一行数据
     */
    private UserActionLineInfo getLastActionLineInfo() {
        UserActionLineInfo info = null;
        List<String[]> list = null;

        try {
            // The query carries LIMIT 1, so at most one row comes back.
            GenericRawResults<String[]> rawResults = mDao.queryRaw(SQL_GET_LAST_ACTION_LINE);

            if (rawResults != null) {
                list = rawResults.getResults();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // On failure the helper is closed before returning null.
            close();

            return info;
        }

        // Takes the first non-null row and stops; with no rows, info stays null.
        if (list != null && list.size() >= 1) {
            for (String[] arr : list) {
                if (arr != null) {
                    info = new UserActionLineInfo();
                    info.setId(DigitalUtils.convertToLong(arr[0]));
                    info.setAcitonLine(arr[1]);
                    info.setTimeLine(arr[2]);
                    break;
                }
            }
        }

        return info;
    }

    /**
     * Appends one action to the newest row and does nothing when item is empty or the table has no
     * rows.
     */
    public void update(String item) {
        // 对空值进行过滤
        if (TextUtils.isEmpty(item)) {
            return;
        }

        UserActionLineInfo info = getLastActionLineInfo();

        if (info != null) {
            // The first entry is stored without a separator: an empty line plus "b" gives "b",
            // while "a" plus "b" gives "a/b".
            if (TextUtils.isEmpty(info.getAcitonLine())) {
                info.setAcitonLine(item);
            } else {
                info.setAcitonLine(info.getAcitonLine() + "/" + item);
            }

            // A current second is appended on every call, so the time line grows in step with the
            // action line.
            if (TextUtils.isEmpty(info.getTimeLine())) {
                info.setTimeLine("" + System.currentTimeMillis() / 1000);
            } else {
                info.setTimeLine(info.getTimeLine() + "/" + System.currentTimeMillis() / 1000);
            }

            // Writes back by the id read from the raw row, which is what targets the newest
            // record.
            update(info, mDao);
        }
    }

    /**
     * 获取列表
     * 
     * @return 列表
     */
    public List<ActionInfo> getListExceptLastOne() {
        // Stays null, rather than an empty list, when the query throws or no row is older than the
        // newest.
        List<ActionInfo> list = null;
        List<String[]> rawData = null;

        try {
            GenericRawResults<String[]> results = mDao.queryRaw(SQL_GET_LIST_EXCEPT_LAST);

            if (results != null) {
                rawData = results.getResults();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            close();

            return list;
        }

        if (rawData != null && rawData.size() >= 1) {
            list = new ArrayList<ActionInfo>();

            for (String[] arr : rawData) {
                if (arr != null) {
                    ActionInfo info = new ActionInfo();
                    // The id column is read but not copied into ActionInfo.
                    info.acitonLine = arr[1];
                    info.timeLine = arr[2];

                    list.add(info);
                }
            }
        }

        return list;
    }

    /**
     * 执行删除除了最后一条数据的所有数据
     * 
     * @return 执行结果
     */
    public boolean deleteDataExceptLastOne() {
        // True means only that executeRaw did not throw; it is still true when zero rows were
        // deleted.
        boolean result = false;

        try {
            mDao.executeRaw(SQL_DELETE);
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }
}
