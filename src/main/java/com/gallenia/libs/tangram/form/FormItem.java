/*
 * A vertical LinearLayout that fills and reads its tagged child views by string key. The render
 * overloads hand a map, JSON object or JSON text to a DataRenderHelper, which finds each key's
 * view by tag inside this layout. The setValue and getValue methods look up views by tag
 * themselves, caching each one found in mMapViews so repeated calls skip the tree search. getView
 * and focusView search the tree every time.
 */
package com.gallenia.libs.tangram.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallenia.libs.tangram.helper.DataRenderHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormItem extends LinearLayout {

    /**
     * Tag-to-view cache shared by setValue and getValue. A view found once is reused for its key,
     * while keys with no matching view are not stored and are searched again on the next call.
     */
    private Map<String, View> mMapViews = new HashMap<String, View>();
    /**
     * Does the per-key rendering for all three render overloads.
     */
    private DataRenderHelper mRenderHelper = new DataRenderHelper();

    public FormItem(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public FormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public FormItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void render(Map<String, Object> data) {
        mRenderHelper.renderTo(data, this);
    }

    public void render(JSONObject data) {
        mRenderHelper.renderTo(data, this);
    }

    /**
     * Malformed JSON only prints the stack trace; nothing is rendered and no exception reaches the
     * caller.
     */
    public void render(String json) {
        try {
            JSONObject jsonData = new JSONObject(json);
            mRenderHelper.renderTo(jsonData, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public View getView(String key) {
        return findViewWithTag(key);
    }

    public View getView(int id) {
        return findViewById(id);
    }

    /**
     * A key with no tagged view does nothing. The found view may be this layout itself, since
     * findViewWithTag also checks the view it is called on.
     */
    public void setValue(String key, String value) {
        View view = null;
        if (mMapViews.containsKey(key)) {
            view = mMapViews.get(key);
        } else {
            view = findViewWithTag(key);
            if (view != null) {
                mMapViews.put(key, view);
            }
        }
        if (view instanceof TextView) {
            TextView tvcCidNum = (TextView) view;
            tvcCidNum.setText(value);
        } else if (view instanceof EditText) {
            EditText etCidNum = (EditText) view;
            etCidNum.setText(value);
        }
    }

    /**
     * Text views get the decimal text, so 42 becomes "42", while a Spinner treats the number as
     * the position to select.
     */
    public void setValue(String key, int value) {
        View view = null;
        if (mMapViews.containsKey(key)) {
            view = mMapViews.get(key);
        } else {
            view = findViewWithTag(key);
            if (view != null) {
                mMapViews.put(key, view);
            }
        }
        if (view instanceof TextView) {
            TextView tvcCidNum = (TextView) view;
            tvcCidNum.setText(String.valueOf(value));
        } else if (view instanceof EditText) {
            EditText etCidNum = (EditText) view;
            etCidNum.setText(String.valueOf(value));
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            spinner.setSelection(value);
        }
    }

    /**
     * Builds the spinner entries from each element's toFormatString, in list order, replacing any
     * previous adapter. A null list or a non-Spinner view changes nothing.
     */
    public void setValue(String key, List<? extends IObject2String> list) {
        if (list != null) {
            View view = null;
            if (mMapViews.containsKey(key)) {
                view = mMapViews.get(key);
            } else {
                view = findViewWithTag(key);
                if (view != null) {
                    mMapViews.put(key, view);
                }
            }
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                String[] status = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    status[i] = list.get(i).toFormatString();
                }
                ArrayAdapter<?> adapter = new ArrayAdapter<String>(spinner.getContext(),
                        android.R.layout.simple_spinner_item, status);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            }
        }
    }

    /**
     * Works like the list overload but uses the strings directly as entries.
     */
    public void setValue(String key, String[] array) {
        if (array != null) {
            View view = null;
            if (mMapViews.containsKey(key)) {
                view = mMapViews.get(key);
            } else {
                view = findViewWithTag(key);
                if (view != null) {
                    mMapViews.put(key, view);
                }
            }
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                ArrayAdapter<?> adapter = new ArrayAdapter<String>(
                        spinner.getContext(),
                        android.R.layout.simple_spinner_item, array);
                adapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            }
        }
    }

    /**
     * Returns the text as a String for text views and the selected position as an Integer for a
     * Spinner. It returns null when the key has no view or the view is of another type.
     */
    public Object getValue(String key) {
        View view = null;
        if (mMapViews.containsKey(key)) {
            view = mMapViews.get(key);
        } else {
            view = findViewWithTag(key);
            if (view != null) {
                mMapViews.put(key, view);
            }
        }
        String value = null;
        if (view instanceof TextView) {
            value = ((TextView) view).getText().toString();
        } else if (view instanceof EditText) {
            value = ((EditText) view).getText().toString();
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            return spinner.getSelectedItemPosition();
        }
        return value;
    }

    /**
     * Uses the uncached tag search and ignores keys with no view.
     */
    public void focusView(String key) {
        View view = getView(key);
        if (view != null) {
            view.requestFocus();
        }
    }

    public void focusView(int id) {
        View view = getView(id);
        if (view != null) {
            view.requestFocus();
        }
    }
}
