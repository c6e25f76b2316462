package com.gallenia.libs.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences辅助类
 */
public class GlobalDBHelper {

    /**
     * 数据表名称
     */
    private String mDBName = null;

    /**
     * Context
     */
    private Context mContext = null;


    /**
     * 构造方法
     *
     * @param context 全局上下文
     * @param dbName  数据表名称
     */
    public GlobalDBHelper(Context context, String dbName) {
        mDBName = dbName;
        mContext = context;
    }


    /**
     * 获取数据表实例
     *
     * @return SharedPreferences实例
     */
    private SharedPreferences getDB() {
        // Each call looks the preferences up again by name; nothing is cached in this helper.
        return mContext.getSharedPreferences(mDBName, Context.MODE_PRIVATE);
    }


    /**
     * 获取某个数据的数值，如果没有存储过则返回默认值。
     *
     * @param key          数据的Key
     * @param defaultValue 数据的默认值
     * @return 返回最终存储的结果
     */
    public long getLong(String key, long defaultValue) {
        return getDB().getLong(key, defaultValue);
    }


    /**
     * 存储某个数据
     *
     * @param key   数据的Key
     * @param value 数据的数值
     * @return 是否存储成功
     */
    public boolean setLong(String key, long value) {
        // commit writes at once and returns whether the write worked; every setter here works the
        // same way.
        return getDB().edit().putLong(key, value).commit();
    }


    /**
     * 获取某个数据的数值，如果没有存储过则返回默认值。
     *
     * @param key          数据的Key
     * @param defaultValue 数据的默认值
     * @return 返回最终存储的结果
     */
    public int getInt(String key, int defaultValue) {
        return getDB().getInt(key, defaultValue);
    }


    /**
     * 存储某个数据
     *
     * @param key   数据的Key
     * @param value 数据的数值
     * @return 是否存储成功
     */
    public boolean setInt(String key, int value) {
        return getDB().edit().putInt(key, value).commit();
    }


    /**
     * 获取某个数据的数值，如果没有存储过则返回默认值。
     *
     * @param key          数据Key
     * @param defaultValue 数据的默认值
     * @return 返回最终存储的结果
     */
    public String getString(String key, String defaultValue) {
        return getDB().getString(key, defaultValue);
    }


    /**
     * 存储某个数据
     *
     * @param key   数据的Key
     * @param value 数据的数值
     * @return 是否存储成功
     */
    public boolean setString(String key, String value) {
        return getDB().edit().putString(key, value).commit();
    }


    /**
     * 获取某个数据的数值，如果没有存储过则返回默认值。
     *
     * @param key          数据的Key
     * @param defaultValue 数据的默认值
     * @return 返回最终存储的结果
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return getDB().getBoolean(key, defaultValue);
    }


    /**
     * 存储某个数据
     *
     * @param key   数据的Key
     * @param value 数据的数值
     * @return 是否存储成功
     */
    public boolean setBoolean(String key, boolean value) {
        return getDB().edit().putBoolean(key, value).commit();
    }


    /**
     * 存储一个字符串数组
     *
     * @param key   Key
     * @param datas 字符串
     * @return 是否存储成功
     */
    public boolean setStringArray(String key, String[] datas) {

        // Items are joined with commas and no escaping, so an item that holds a comma comes back
        // split into more items. A null array throws.
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < datas.length; i++) {

            String datar = datas[i];

            if (i == datas.length - 1) {
                buffer.append(datar);
            } else {
                buffer.append(datar + ",");
            }
        }

        return setString(key, buffer.toString());
    }


    /**
     * 获取存储的字符串数组
     *
     * @param key     Key
     * @param default_ 默认的字符串数组
     * @return 字符串数组
     */
    public String[] getStringArray(String key, String[] default_) {

        StringBuffer def = new StringBuffer();

        if (default_ != null) {
            for (int i = 0; i < default_.length; i++) {
                String datar = default_[i];

                if (i == default_.length - 1) {
                    def.append(datar);
                } else {
                    def.append(datar + ",");
                }
            }
        }

        // The default goes through the same joined form, so a missing key and a stored value are
        // parsed the same way.
        String temp = getString(key, def.toString());

        // An empty string gives null, not an empty array. This covers a missing key with a null or
        // empty default, and a stored empty array.
        if (temp.length() == 0) {
            return null;
        }

        // String.split drops trailing empty strings, so an array whose last items were empty comes
        // back shorter.
        String[] datas = temp.split(",");

        String[] results = new String[datas.length];

        for (int i = 0; i < datas.length; i++) {
            results[i] = datas[i];
        }

        return results;
    }


    /**
     * 保存整型数组
     *
     * @param key    Key
     * @param values 整型数组
     * @return 是否保存成功
     */
    public boolean setIntegerArray(String key, int[] values) {

        // A null array stores nothing and returns false, so any earlier value under the key is
        // kept.
        if (values != null) {
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < values.length; i++) {

                int val = values[i];

                if (i == values.length - 1) {
                    buffer.append(val);
                } else {
                    buffer.append(val + ",");
                }
            }

            return setString(key, buffer.toString());
        }

        return false;
    }


    /**
     * 获取存储好的整型数组
     *
     * @param key     Key
     * @param default_ 默认整型数组，Key不存在的时候返回默认值
     * @return 整型数组
     */
    public int[] getIntegerArray(String key, int[] default_) {

        StringBuffer def = new StringBuffer();

        if (default_ != null) {
            for (int i = 0; i < default_.length; i++) {
                int val = default_[i];

                if (i == default_.length - 1) {
                    def.append(val);
                } else {
                    def.append(val + ",");
                }
            }
        }

        String temp = getString(key, def.toString());

        if (temp.length() == 0) {
            return null;
        }

        String[] datas = temp.split(",");

        int[] vals = new int[datas.length];

        for (int i = 0; i < vals.length; i++) {
            // A stored value under this key that is not integers joined by commas throws
            // NumberFormatException.
            vals[i] = Integer.parseInt(datas[i]);
        }

        return vals;
    }

    /**
     * 移除某个数据
     * @param key 数据的Key
     */
    public void remove(String key){
        // The commit result is ignored, so the caller cannot tell whether the removal was written.
        getDB().edit().remove(key).commit();
    }

    /**
     * 清除该表格的所有数据
     */
    public void clear(){
        getDB().edit().clear().commit();
    }
}
