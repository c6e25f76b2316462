/*
 * Extracts a value from a JSON string by following a colon-separated path such as
 * "obj[data]:int[count]", where each step names a type and either a key in brackets or an array
 * index in parentheses. doParse turns the path into steps. Each parse method opens the JSON at the
 * first step, descends through obj steps, and reads with the getter of its own return type. Steps
 * of other types have no effect. On a JSONException the object methods return null and the others
 * return the value they hold at that point, which starts as the caller's default.
 */
package com.gallenia.libs.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParseUtils {
    /**
     * String类型
     */
    public static final String DATATYPE_STRING = "string";
    /**
     * long类型
     */
    public static final String DATATYPE_LONG = "long";
    /**
     * int类型
     */
    public static final String DATATYPE_INT = "int";
    /**
     * double类型
     */
    public static final String DATATYPE_DOUBLE = "double";
    /**
     * boolean类型
     */
    public static final String DATATYPE_BOOLEAN = "boolean";
    /**
     * JsonObject类型
     */
    public static final String DATATYPE_OBJ = "obj";
    /**
     * JsonArray类型
     */
    public static final String DATATYPE_ARR = "arr";

    /**
     * The step's type is not consulted: an Integer key reads the whole JSON as an array and takes
     * the object at that index, and any other key reads it as an object and takes the child object
     * under the key's string form. Either way a JSONException is thrown when the text or the
     * member has the wrong shape.
     */
    private static JSONObject getFirstObj(String json,Object key) throws JSONException {
        JSONObject object;
        if(key instanceof Integer){
            int index = (int) key;
            JSONArray arr = new JSONArray(json);
            object = arr.getJSONObject(index);
        }else{
            JSONObject parentObj = new JSONObject(json);
            object = parentObj.getJSONObject(String.valueOf(key));
        }
        return object;
    }

    /**
     * 解析Json String 获得JsonObject
     *
     * @param parseName 解析名称
     * @param json      JsonString
     * @return JSONObject
     */
    public static JSONObject parseObjectFrom(String parseName, String json) {
        // The first step may be obj or arr with the same effect, and later non-obj steps are
        // ignored; "obj[a]:int[b]" returns the object under "a", and a path with no recognized
        // step returns null.
        List<ParseAtom> atoms = doParse(parseName);
        JSONObject object = null;
        // Every error is printed and null is returned, so a failed step never yields the
        // previous object.
        for (int i = 0, j = atoms.size(); i < j; i++) {
            String dataType = atoms.get(i).mDataType;
            Object dataKey = atoms.get(i).mDataKey;
            try {
                if(i == 0){
                    object = getFirstObj(json,dataKey);
                }else{
                    if (DATATYPE_OBJ.equals(dataType))
                        object = object.getJSONObject(String.valueOf(dataKey));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return object;
    }

    /**
     * 解析Json String 获得JsonArray
     *
     * @param parseName  解析名称
     * @param json JsonString
     * @return JSONArray
     */
    public static JSONArray parseArrayFrom(String parseName, String json) {
        // Returns the last array read; "obj[a]:arr[b]" on {"a":{"b":[1]}} gives [1]. A first step
        // with an index selects an object in a root array, so "arr(0):arr[items]" gives
        // root[0].items. A first step with a name reads an array straight from the root object and
        // leaves object null.
        JSONArray jArray = null;
        List<ParseAtom> atoms = doParse(parseName);
        JSONObject object = null;
        for (int i = 0, j = atoms.size(); i < j; i++) {
            String dataType = atoms.get(i).mDataType;
            Object dataKey = atoms.get(i).mDataKey;
            // This catch takes any Exception, so a step that follows a root array read meets a
            // null object and also ends in null.
            try {
                if(i == 0){
                    if(dataKey instanceof Integer) {
                        int index = (int) dataKey;
                        JSONArray arr = new JSONArray(json);
                        object = arr.getJSONObject(index);
                    }else{
                        JSONObject parentObj = new JSONObject(json);
                        jArray = parentObj.getJSONArray(String.valueOf(dataKey));
                    }
                }else {
                    if (DATATYPE_OBJ.equals(dataType))
                        object = object.getJSONObject(String.valueOf(dataKey));
                    else if (DATATYPE_ARR.equals(dataType))
                        jArray = object.getJSONArray(String.valueOf(dataKey));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return jArray;
    }

    /**
     * 解析Json String 获得Int
     *
     * @param parseName    解析名称
     * @param json         JsonString
     * @param defaultValue Error时默认值
     * @return int
     */
    public static int parseIntFrom(String parseName, String json, int defaultValue) {
        // A first step of type obj or arr enters an object through getFirstObj; any other first
        // type reads an int from the root object, so "int[count]" on {"count":3} gives 3. A path
        // that starts with such a read must have no further steps, since object stays null and
        // only JSONException is caught. The loop does not stop at an int step, so the last one
        // read wins, and a later failure returns that value rather than the caller's default.
        List<ParseAtom> atoms = doParse(parseName);
        JSONObject object = null;
        for (int i = 0, j = atoms.size(); i < j; i++) {
            String dataType = atoms.get(i).mDataType;
            Object dataKey = atoms.get(i).mDataKey;
            try {
                if(i == 0){
                    if(DATATYPE_OBJ.equals(dataType)||DATATYPE_ARR.equals(dataType)){
                        object = getFirstObj(json,dataKey);
                    }else {
                        JSONObject parentObj = new JSONObject(json);
                        defaultValue = parentObj.getInt(String.valueOf(dataKey));
                    }
                }else {
                    if (DATATYPE_OBJ.equals(dataType))
                        object = object.getJSONObject(String.valueOf(dataKey));
                    else if (DATATYPE_INT.equals(dataType))
                        defaultValue = object.getInt(String.valueOf(dataKey));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * 解析Json String 获得String
     *
     * @param parseName 解析名称
     * @param json      JsonString
     * @return String
     */
    public static String parseStringFrom(String parseName, String json) {
        // Starts at null, so a path with no string step, or a failure before one, yields null;
        // "obj[user]:string[name]" on {"user":{"name":"x"}} gives "x".
        String defaultValue = null;
        List<ParseAtom> atoms = doParse(parseName);
        JSONObject object = null;
        for (int i = 0, j = atoms.size(); i < j; i++) {
            String dataType = atoms.get(i).mDataType;
            Object dataKey = atoms.get(i).mDataKey;
            try {
                if(i == 0){
                    if(DATATYPE_OBJ.equals(dataType)||DATATYPE_ARR.equals(dataType)){
                        object = getFirstObj(json,dataKey);
                    }else {
                        JSONObject parentObj = new JSONObject(json);
                        defaultValue = parentObj.getString(String.valueOf(dataKey));
                    }
                }else {
                    if (DATATYPE_OBJ.equals(dataType))
                        object = object.getJSONObject(String.valueOf(dataKey));
                    else if (DATATYPE_STRING.equals(dataType))
                        defaultValue = object.getString(String.valueOf(dataKey));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * 解析Json String 获得double
     *
     * @param parseName    解析名称
     * @param json         JsonString
     * @param defaultValue Error时默认值
     * @return double
     */
    public static double parseDoubleFrom(String parseName, String json, double defaultValue) {
        // Same walk as parseIntFrom with double steps; "obj[pos]:double[lat]" on
        // {"pos":{"lat":1.5}} returns 1.5, and the default survives only if no double step
        // succeeds.
        List<ParseAtom> atoms = doParse(parseName);
        JSONObject object = null;
        for (int i = 0, j = atoms.size(); i < j; i++) {
            String dataType = atoms.get(i).mDataType;
            Object dataKey = atoms.get(i).mDataKey;
            try {
                if(i == 0){
                    if(DATATYPE_OBJ.equals(dataType)||DATATYPE_ARR.equals(dataType)){
                        object = getFirstObj(json,dataKey);
                    }else {
                        JSONObject parentObj = new JSONObject(json);
                        defaultValue = parentObj.getDouble(String.valueOf(dataKey));
                    }
                } else {
                    if (DATATYPE_OBJ.equals(dataType))
                        object = object.getJSONObject(String.valueOf(dataKey));
                    else if (DATATYPE_DOUBLE.equals(dataType))
                        defaultValue = object.getDouble(String.valueOf(dataKey));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * 解析Json String 获得long
     *
     * @param parseName    解析名称
     * @param json         JsonString
     * @param defaultValue Error时默认值
     * @return long
     */
    public static long parseLongFrom(String parseName, String json, long defaultValue) {
        // Same walk with long steps, so "obj[meta]:long[ts]" reads meta.ts, and a failure after a
        // successful read returns that read value.
        List<ParseAtom> atoms = doParse(parseName);
        JSONObject object = null;
        for (int i = 0, j = atoms.size(); i < j; i++) {
            String dataType = atoms.get(i).mDataType;
            Object dataKey = atoms.get(i).mDataKey;
            try {
                if(i == 0){
                    if(DATATYPE_OBJ.equals(dataType)||DATATYPE_ARR.equals(dataType)){
                        object = getFirstObj(json,dataKey);
                    }else {
                        JSONObject parentObj = new JSONObject(json);
                        defaultValue = parentObj.getLong(String.valueOf(dataKey));
                    }
                } else {
                    if (DATATYPE_OBJ.equals(dataType))
                        object = object.getJSONObject(String.valueOf(dataKey));
                    else if (DATATYPE_LONG.equals(dataType))
                        defaultValue = object.getLong(String.valueOf(dataKey));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * 解析Json String 获得boolean
     *
     * @param parseName    解析名称
     * @param json         JsonString
     * @param defaultValue Error时默认值
     * @return boolean
     */
    public static boolean parseBooleanFrom(String parseName, String json, boolean defaultValue) {
        // Same walk with boolean steps; "boolean[ok]" as the only step reads ok from the root
        // object.
        List<ParseAtom> atoms = doParse(parseName);
        JSONObject object = null;
        for (int i = 0, j = atoms.size(); i < j; i++) {
            String dataType = atoms.get(i).mDataType;
            Object dataKey = atoms.get(i).mDataKey;
            try {
                if(i == 0){
                    if(DATATYPE_OBJ.equals(dataType)||DATATYPE_ARR.equals(dataType)){
                        object = getFirstObj(json,dataKey);
                    }else {
                        JSONObject parentObj = new JSONObject(json);
                        defaultValue = parentObj.getBoolean(String.valueOf(dataKey));
                    }
                }else {
                    if (DATATYPE_OBJ.equals(dataType))
                        object = object.getJSONObject(String.valueOf(dataKey));
                    else if (DATATYPE_BOOLEAN.equals(dataType))
                        defaultValue = object.getBoolean(String.valueOf(dataKey));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * 执行解析挖取
     *
     * @param parseName 解析名称
     * @return List<ParseAtom>
     */
    private static List<ParseAtom> doParse(String parseName) {
        // Only segments holding '(' or '[' become steps, so text such as "foo" between colons is
        // dropped. The text before the bracket is the type, and the bracketed text is the key: an
        // Integer for parentheses, a String for square brackets. "arr(0):obj[user]:string[name]"
        // gives (arr,0), (obj,"user"), (string,"name").
        List<ParseAtom> atoms = new ArrayList<>();
        // A key cannot contain ':' because the whole path is split on it before brackets are read.
        String[] parseString = parseName.split(":");
        for (int i = 0; i < parseString.length; i++) {
            String currentParse = parseString[i];
            if (currentParse.contains("(")) {
                int start = currentParse.indexOf("(");
                int end = currentParse.indexOf(")");
                String dataType = currentParse.substring(0, start);
                // Every caller runs doParse outside its try, so a non-numeric index such as
                // "arr(x)" raises NumberFormatException to the caller. A missing ')' makes end -1
                // and raises StringIndexOutOfBoundsException the same way.
                int indexFrom = Integer.valueOf(currentParse.substring(start + 1, end));
                ParseAtom atom = new ParseAtom(dataType, indexFrom);
                atoms.add(atom);
            } else if (currentParse.contains("[")) {
                int start = currentParse.indexOf("[");
                int end = currentParse.indexOf("]");
                String dataType = currentParse.substring(0, start);
                String parseFor = currentParse.substring(start + 1, end);
                ParseAtom atom = new ParseAtom(dataType, parseFor);
                atoms.add(atom);
            }
        }
        return atoms;
    }

    /**
     * One path step; getFirstObj and parseArrayFrom tell an index step from a name step only by
     * whether the key is an Integer.
     */
    static class ParseAtom {
        public String mDataType = null;
        public Object mDataKey = null;

        public ParseAtom(String dataType, Object dataKey) {
            this.mDataType = dataType;
            this.mDataKey = dataKey;
        }
    }
}
