/*
 * Keeps string attributes by name and converts them on read into booleans, ints, floats, colors,
 * resource ids and pixel sizes. Each getter returns the caller's default when the name is missing
 * or mapped to null, and otherwise parses the text, so unparseable text throws instead of falling
 * back. getPercentOrDimension hands non-percent values to getDimension2, which, like
 * getColorAttribute, resolves "@" references through getResourceIdAttribute.
 */
package com.gallenia.libs.tangram;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class AttributeSet2 {

    protected Map<String, String> attributes = new HashMap<String, String>();

    /**
     * A null value is dropped rather than stored, so any earlier value for the key stays in place.
     */
    public void putAttribute(String key, String attValue) {
        if (attValue != null)
            attributes.put(key, attValue);
    }

    public String getAttribute(String name, String defaultValue) {
        if (attributes.containsKey(name)) {
            String str = attributes.get(name);
            if (str != null)
                return str;
        }
        return defaultValue;
    }

    /**
     * Only the exact text "true" gives true; any other present value, such as "TRUE" or "1", gives
     * false.
     */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        if (hasAttribute(name)) {
            String attr = getAttribute(name, null);
            if (attr != null)
                defaultValue = "true".equals(attr) ? true : false;
        }
        return defaultValue;
    }

    public float getPercentOrDimension(Context context, String name, float defaultValue) {

        if (hasAttribute(name)) {
            String attr = getAttribute(name, null);
            if (attr != null) {
                // A percent anywhere in the text makes the result a fraction, not pixels: "50%"
                // becomes "50", then 0.5.
                if (attr.contains("%")) {
                    defaultValue = Float.parseFloat(attr.replaceAll("%", "")) / 100;
                } else {
                    defaultValue = getDimension2(context, name, defaultValue);
                }
            }
        }
        return defaultValue;
    }

    /**
     * "dp", "dip" and "sp" values are scaled by screen density and rounded to whole pixels, while
     * "px" and bare numbers are parsed as they are and keep their fractions; for example "16dp" at
     * density 2.0 gives 32.
     */
    public float getDimension2(Context context, String name, float defaultValue) {
        if (hasAttribute(name)) {
            String attr = getAttribute(name, null);
            if (attr != null) {
                if (attr.endsWith("dp")) {
                    String dp = attr.replaceAll("dp", "");
                    defaultValue = dpToPx(context, Float.parseFloat(dp));
                } else if (attr.endsWith("dip")) {
                    String dip = attr.replaceAll("dip", "");
                    defaultValue = dpToPx(context, Float.parseFloat(dip));
                } else if (attr.endsWith("sp")) {
                    String sp = attr.replaceAll("sp", "");
                    defaultValue = spToPx(context, Float.parseFloat(sp));
                } else if (attr.endsWith("px")) {
                    String px = attr.replaceAll("px", "");
                    defaultValue = Float.parseFloat(px);
                } else if (attr.contains("@")) {
                    int res = getResourceIdAttribute(context, name);
                    defaultValue = context.getResources().getDimension(res);
                } else {
                    defaultValue = Float.parseFloat(attr);
                }
            }
        }
        return defaultValue;
    }

    public int getIntAttribute(String name, int defaultValue) {
        if (hasAttribute(name)) {
            String attr = getAttribute(name, null);
            if (attr != null)
                defaultValue = Integer.parseInt(attr);
        }
        return defaultValue;
    }

    public float getFloatAttribute(String name, float defaultValue) {
        if (hasAttribute(name)) {
            String attr = getAttribute(name, null);
            if (attr != null)
                defaultValue = Float.parseFloat(attr);
        }
        return defaultValue;
    }

    public int getColorAttribute(Context context, String name, int defaultValue) {
        if (hasAttribute(name)) {
            String attr = getAttribute(name, null);
            if (attr != null) {
                // "@color/name" is read from resources; other text goes to Color.parseColor, which
                // accepts "#RRGGBB", "#AARRGGBB" or a color name and throws on anything else.
                if (attr.contains("@")) {
                    int res = getResourceIdAttribute(context, name);
                    defaultValue = context.getResources().getColor(res);
                } else {
                    defaultValue = Color.parseColor(attr);
                }
            }
        }
        return defaultValue;
    }

    /**
     * Returns 0 when the attribute is missing, null or not an "@" reference, and getIdentifier
     * also gives 0 when nothing matches.
     */
    public int getResourceIdAttribute(Context context, String name) {
        int resId = 0;
        if (hasAttribute(name)) {
            String attr = getAttribute(name, null);
            if (attr != null) {
                if (attr.contains("@")) {
                    // "@type/name" 或 "@+type/name"
                    String[] arr = attr.split("/");
                    // The text must have a "/" after the type: "@+id/title" splits into "@+id" and
                    // "title", and the prefix loses "@" and "+" to give type "id".
                    String resName = arr[1];
                    String prefix = arr[0].substring(1).replaceAll("\\+", "");
                    resId = context.getResources().getIdentifier(resName, prefix, context.getPackageName());
                }
            }
        }
        return resId;
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    /**
     * The live map is returned, so changes made through it change this set; TangramNode merges
     * into it this way.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5,
     * so 5.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Uses scaledDensity, which also follows the user's font size setting, then rounds as dpToPx
     * does.
     */
    public static int spToPx(Context context, float sp) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }
}
