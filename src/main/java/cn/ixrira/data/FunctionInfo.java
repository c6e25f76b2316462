/*
 * Keeps a list of function ids in insertion order and saves it through a GlobalDBHelper as one
 * string array under KEY_FUNCTIONIFNO_FUNCIDS. load replaces the in-memory list with what is
 * stored there.
 */
package cn.ixrira.data;

import com.gallenia.libs.db.GlobalDBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能选项配置信息
 */
public class FunctionInfo {
    public static final String KEY_FUNCTIONIFNO_FUNCIDS = "key_functioninfo_funcids";

    private List<String> mLstFuncIds;

    public FunctionInfo() {
        mLstFuncIds = new ArrayList<String>();
    }

    /**
     * 获取功能ID列表
     *
     * @return
     */
    public List<String> getFuncIds() {
        return mLstFuncIds;
    }

    /**
     * 添加一个功能ID
     *
     * @param funcId
     */
    public void addFuncId(String funcId) {
        // Only this method keeps ids unique; edits made through the list that getFuncIds returns
        // bypass the check.
        if (!mLstFuncIds.contains(funcId)) {
            mLstFuncIds.add(funcId);
        }
    }

    /**
     * 是否拥有某个功能
     *
     * @param funcId
     */
    public boolean hasFuncId(String funcId) {
        return (mLstFuncIds.contains(funcId));
    }

    /**
     * 删除一个功能ID
     *
     * @param funcId
     */
    public void delFuncId(String funcId) {
        // Removes the first matching id; an id that is not present leaves the list unchanged.
        mLstFuncIds.remove(funcId);
    }

    public void clear() {
        mLstFuncIds.clear();
    }

    /**
     * 保存功能ID列表，列表为空时删除已保存的数据
     */
    public void save(GlobalDBHelper globalDB) {
        // With a null helper nothing is written. An empty list deletes the stored key, so a later
        // load yields an empty list.
        if (globalDB != null) {
            int count = mLstFuncIds.size();
            if (count != 0) {
                String[] funcIds = new String[count];
                for (int i = 0; i < mLstFuncIds.size(); i++) {
                    funcIds[i] = mLstFuncIds.get(i);
                }

                globalDB.setStringArray(KEY_FUNCTIONIFNO_FUNCIDS, funcIds);
            } else {
                globalDB.remove(KEY_FUNCTIONIFNO_FUNCIDS);
            }
        }
    }

    /**
     * 加载存储的功能ID列表
     */
    public void load(GlobalDBHelper globalDB) {
        if (globalDB != null) {
            // The list is cleared before reading, so stored ids replace the current ones. If no
            // array is stored, the list ends up empty. A null helper leaves the list untouched.
            mLstFuncIds.clear();

            String[] funcIds = globalDB.getStringArray(KEY_FUNCTIONIFNO_FUNCIDS, null);
            if (funcIds != null) {
                for (int i = 0; i < funcIds.length; i++) {
                    mLstFuncIds.add(funcIds[i]);
                }
            }
        }
    }
}
