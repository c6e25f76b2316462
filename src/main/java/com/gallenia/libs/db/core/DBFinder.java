package com.gallenia.libs.db.core;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBFinder {

    /**
     * 上下文对象
     */
    private Context mContext = null;

    /**
     * 数据库名称
     */
    private String mDBName = "dbfinder.db";


    /**
     * 条件语句，用于where
     */
    private StringBuffer mWhereStr = new StringBuffer();

    /**
     * 排序语句
     */
    private String mOrderStr = "";

    /**
     * 分页语句
     */
    private String mLimitStr = "";

    /**
     * group by语句
     */
    private StringBuffer mGroupByStr = new StringBuffer();


    /**
     * Finder和DBHelper的映射对
     */
    private Map<Class<? extends AbstractFinder>, DBHelper> mMapHelpers = new HashMap<Class<? extends AbstractFinder>, DBHelper>();

    /**
     * 私有化构造方法，禁止直接初始化
     *
     * @param context 上下文对象
     */
    private DBFinder(Context context) {
        mContext = context;
    }

    /**
     * 私有化构造方法，禁止直接初始化
     *
     * @param context 上下文对象
     * @param dbName  DB名称
     */
    private DBFinder(Context context, String dbName) {
        mContext = context;
        this.mDBName = dbName;
    }

    /**
     * 初始化DBFinder，dbName使用dbfinder.db
     *
     * @param context 上下文对象
     * @return 返回DBFinder对象的实例
     */
    public static DBFinder create(Context context) {
        return new DBFinder(context);
    }

    /**
     * 初始化DBFinder,
     *
     * @param context 上下文对象
     * @param dbName  DB名称
     * @return 返回DBFinder对象的实例
     */
    public static DBFinder create(Context context, String dbName) {
        return new DBFinder(context, dbName);
    }

    /**
     * 保存DB的Finder对象
     *
     * @param finder 需要保存的Finder对象
     * @return 保存成功返回true，失败返回false
     */
    public boolean save(AbstractFinder finder) {
        // This calls updateData, the same call that update makes, so save and update behave the
        // same.
        return createDBHelper(finder.getClass()).updateData(finder);
    }

    /**
     * 发现满足当前条件的Finder对象，条件表达式需要自行拼接，否则为全部数据返回
     *
     * @param finderClass 数据来源Finder类
     * @return 满足条件的Finder对象列表
     */
    public List<AbstractFinder> find(Class<? extends AbstractFinder> finderClass) {
        // The clauses are joined in where, group by, order by, limit order, which SQL requires;
        // each builder already starts its text with a space. The conditions persist across calls
        // until clearConditions is run.
        return createDBHelper(finderClass).find(finderClass, mWhereStr.toString() + mGroupByStr.toString() + mOrderStr + mLimitStr);
    }

    /**
     * 删除指定的Finder对象数据
     *
     * @param finder 待删除的Finder对象
     * @return 返回删除结果
     */
    public int delete(AbstractFinder finder) {
        return createDBHelper(finder.getClass()).deleteData(finder.get_id());
    }

    /**
     * 按条件删除数据库内容
     *
     * @param finderClass 数据库
     * @param whereClause 条件语句
     * @param whereArgs   参数语句
     * @return 返回删除条数
     */
    public int deleteWhere(Class<? extends AbstractFinder> finderClass,
                                 String whereClause, String whereArgs) {
        return createDBHelper(finderClass).deleteDataWhere(whereClause,
                whereArgs);
    }

    /**
     * 删除指定Finder下的所有数据
     *
     * @param finderClass 指定的Finder类型
     * @return 删除的记录数量
     */
    public int deleteAll(Class<? extends AbstractFinder> finderClass) {
        return createDBHelper(finderClass).deleteAllData();
    }

    /**
     * 更新指定数据描述对象
     *
     * @param finder 指定的描述对象
     * @return 更新成功返回true，失败返回false
     */
    public boolean update(AbstractFinder finder) {
        return createDBHelper(finder.getClass()).updateData(finder);
    }

    /**
     * 更新指定条件下的数据库描述
     *
     * @param finder      待更新的描述对象
     * @param whereClause 更新条件
     * @param whereArgs   更新条件
     * @return 更新成功返回true，失败false
     */
    public boolean updateWhere(AbstractFinder finder, String whereClause, String whereArgs) {
        return createDBHelper(finder.getClass()).updateDataWhere(finder, whereClause, whereArgs);
    }

    /**
     * 设置链接条件
     *
     * @param column 字段名
     * @param value  字段值
     * @return 返回当前操作对象
     */
    public DBFinder where(String column, String value) {
        // Single quotes in the value are doubled by escapeValue, but the column name is inserted
        // as given. A null value yields the text 'null', not an IS NULL test.
        String tmp = column + " = '" + escapeValue(value) + "'";
        // The first condition opens with " where " and every later one is joined with " and ", so
        // conditions can never be combined with or.
        if (mWhereStr.length() > 0) {
            mWhereStr.append(" and ").append(tmp);
        } else {
            mWhereStr.append(" where ").append(tmp);
        }
        return this;
    }

    /**
     * 设置模糊查询条件
     *
     * @param column 字段名
     * @param value  字段值
     * @return 还回当前操作对象
     */
    public DBFinder whereLike(String column, String value) {
        // The value is wrapped in % on both sides, so it matches anywhere in the column. Any % or
        // _ inside the value still acts as a wildcard.
        String tmp = column + " like '%" + escapeValue(value) + "%'";
        if (mWhereStr.length() > 0) {
            mWhereStr.append(" and ").append(tmp);
        } else {
            mWhereStr.append(" where ").append(tmp);
        }
        return this;
    }

    /**
     * 转义字段值中的单引号，避免破坏SQL语句
     *
     * @param value 字段值
     * @return 转义后的字段值
     */
    private static String escapeValue(String value) {
        // Doubling a single quote is how SQL writes a literal quote inside a quoted string, so
        // "it's" becomes "it''s".
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 对当前数据进行排序
     *
     * @param column 排序依据列
     * @param asc    是否是正序排序, true-正序，false-倒序
     * @return 还回当前操作对象
     */
    public DBFinder orderBy(String column, boolean asc) {
        if (asc) {
            // Each call replaces the previous ordering, so only the last orderBy call takes
            // effect.
            mOrderStr = " order by " + column + " asc";
        } else {
            mOrderStr = " order by " + column + " desc";
        }

        return this;
    }

    /**
     * 对当前数据进行排序
     *
     * @param column 排序依据列
     * @return 返回当前操作对象
     */
    public DBFinder orderBy(String column) {
        return this.orderBy(column, true);
    }

    /**
     * 设置分页方法
     *
     * @param offset 偏移量
     * @param count  分页条目上限
     * @return 返回当前操作对象
     */
    public DBFinder limit(int offset, int count) {
        // This uses SQLite's "offset,count" form, so limit(20, 10) gives " limit 20,10", which
        // skips 20 rows and returns up to 10.
        mLimitStr = " limit " + offset + "," + count;
        return this;
    }

    /**
     * 有条件的统计当前数据条目
     *
     * @param finderClass 需要统计的数据类型
     * @return 返回当前条件下的数据条目数
     */
    public int count(Class<? extends AbstractFinder> finderClass) {
        // Only the where clause is passed, so group by, order and limit set on this finder do not
        // affect the count.
        return createDBHelper(finderClass).count(mWhereStr.toString());
    }

    /**
     * 检测是否具备有满足条件的数据
     *
     * @param finderClass 需要检测的数据类型
     * @return 具备指定数据返回true，否则返回false
     */
    public boolean has(Class<? extends AbstractFinder> finderClass) {
        return count(finderClass) > 0 ? true : false;
    }

    /**
     * 用于分组数据
     *
     * @param column 分组使用列
     * @return 返回当前操作对象
     */
    public DBFinder groupBy(String column) {
        // Later columns are appended after a comma, so groupBy("a").groupBy("b") gives " group by
        // a,b".
        if (mGroupByStr.length() > 0) {
            mGroupByStr.append(",").append(column);
        } else {
            mGroupByStr.append(" group by ").append(column);
        }
        return this;
    }

    /**
     * 获取DBHelper对象，通过Map管理器，每一个Class只映射一个唯一的DBHelper对象
     *
     * @param finderClass 对象类型
     * @return DBHelper对象
     */
    private DBHelper createDBHelper(Class<? extends AbstractFinder> finderClass) {
        DBHelper dbHelper;
        // Helpers are cached per class on this instance. All of them share mDBName, and the map is
        // a plain HashMap with no locking.
        if (mMapHelpers.containsKey(finderClass)) {
            dbHelper = mMapHelpers.get(finderClass);
        } else {
            dbHelper = new DBHelper(mContext, mDBName, finderClass);
            mMapHelpers.put(finderClass, dbHelper);
        }
        return dbHelper;
    }

    /**
     * 清除条件缓存对象
     */
    public void clearConditions() {
        mWhereStr.setLength(0);
        mOrderStr = "";
        mLimitStr = "";
        mGroupByStr.setLength(0);
    }
}
