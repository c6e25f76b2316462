/*
 * Pushes key/value data into views whose tag equals the key, or hands each pair to an IDataRender
 * callback. The JSON overloads convert the object into a map, or call the callback directly. The
 * map overloads look up a view per key, under a View or through a Page, and pass it to doRender,
 * which sets text, images or spinner entries by view type. An optional OnDataRenderListener can
 * rewrite text before it is shown.
 */
package com.gallenia.libs.tangram.helper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallenia.libs.page.Page;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataRenderHelper {

    private OnDataRenderListener mRenderListener = null;

    /**
     * Keeps each value's JSON type via get, so nested JSONArrays and numbers reach doRender
     * unchanged. A value whose read fails is skipped after printing the trace.
     */
    public void renderTo(JSONObject data, View view) {
        if (data == null || view == null) {
            return;
        }
        Iterator<String> iterator = data.keys();
        Map<String, Object> map = new HashMap<String, Object>();
        String key = null;
        while (iterator.hasNext()) {
            key = iterator.next();
            try {
                map.put(key, data.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        renderTo(map, view);
    }

    /**
     * Unlike the View overload, values are read with getString, so every value reaches doRender as
     * a string. Image views, which need an Integer or Bitmap, are therefore left unchanged.
     */
    public void renderTo(JSONObject data, Page page) {
        if (data == null || page == null) {
            return;
        }
        Iterator<String> iterator = data.keys();
        Map<String, Object> map = new HashMap<String, Object>();
        String key = null;
        while (iterator.hasNext()) {
            key = iterator.next();
            try {
                map.put(key, data.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        renderTo(map, page);
    }

    public void renderTo(JSONObject data, IDataRender dataRender) {
        if (data == null || dataRender == null) {
            return;
        }
        Iterator<String> iterator = data.keys();
        String key = null;
        while (iterator.hasNext()) {
            key = iterator.next();
            try {
                dataRender.onRendering(key, data.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Companion keys such as title_color are also entries, so they are rendered too if a view
     * carries that tag. Keys with no tagged view pass a null child and are ignored.
     */
    public void renderTo(Map<String, Object> data, View view) {
        if (data == null || view == null) {
            return;
        }
        String key = null;
        View child = null;
        Object value = null;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            child = view.findViewWithTag(key);
            doRender(key, value, child, data);
        }
    }

    public void renderTo(Map<String, Object> data, Page page) {
        if (data == null || page == null) {
            return;
        }
        String key = null;
        View child = null;
        Object value = null;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            child = page.findViewByTag(key);
            doRender(key, value, child, data);
        }
    }

    /**
     * Null values become the text "null" through String.valueOf.
     */
    public void renderTo(Map<String, Object> data, IDataRender dataRender) {
        if (data == null || dataRender == null) {
            return;
        }
        String key = null;
        Object value = null;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            dataRender.onRendering(key, String.valueOf(value));
        }
    }

    // Text views also read the optional companion keys <key>_color, <key>_size and <key>_type from the map.
    private void doRender(String key, Object value, View child, Map<String, Object> map) {
        // With a listener, its returned string replaces the value; a null value is first turned
        // into "null".
        if (child instanceof TextView) {
            TextView textView = (TextView) child;
            if (mRenderListener != null) {
                textView.setText(mRenderListener.onDataRendering(key, String.valueOf(value)));
            } else {
                textView.setText(String.valueOf(value));
            }
            // Companion values must parse as numbers or a NumberFormatException escapes; for
            // example, title_size "14" sets a 14sp text size.
            if (map.containsKey(key + "_color")) {
                textView.setTextColor(Integer.parseInt(String.valueOf(map.get(key + "_color"))));
            }
            if (map.containsKey(key + "_size")) {
                textView.setTextSize(Float.parseFloat(String.valueOf(map.get(key + "_size"))));
            }
            if (child instanceof EditText) {
                EditText editText = (EditText) child;
                if (map.containsKey(key + "_type")) {
                    editText.setInputType(Integer.parseInt(String.valueOf(map.get(key + "_type"))));
                }
            }
        } else if (child instanceof ImageView) {
            ImageView imageView = (ImageView) child;
            // Only Integer resource ids and Bitmaps are applied; any other value leaves the image
            // unchanged.
            if (value instanceof Integer) {
                imageView.setImageResource((Integer) value);
            } else if (value instanceof Bitmap) {
                imageView.setImageBitmap((Bitmap) value);
            }
        } else if (child instanceof Spinner) {
            Spinner spinner = (Spinner) child;
            // The value's string form must be a JSON array: a JSONArray holding A and B gives the
            // text ["A","B"] and two entries. Anything else prints the trace and keeps the old
            // adapter.
            String status = String.valueOf(value);
            try {
                JSONArray array = new JSONArray(status);
                String[] dataArray = null;
                int len = array.length();
                dataArray = new String[len];
                for (int i = 0; i < len; i++) {
                    dataArray[i] = array.getString(i);
                }
                ArrayAdapter<?> adapter = new ArrayAdapter<String>(spinner.getContext(),
                        android.R.layout.simple_spinner_item, dataArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only one listener is held; a later call replaces it, and null turns rewriting off.
     */
    public void setOnRenderListener(OnDataRenderListener listener) {
        mRenderListener = listener;
    }
}
