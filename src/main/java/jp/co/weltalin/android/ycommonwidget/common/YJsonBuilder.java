package jp.co.weltalin.android.ycommonwidget.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <PRE>
 *  Jsonに使うクラスです
 * </PRE>
 * 
 * 
 */
public class YJsonBuilder {
    /**
     * <PRE>
     * JsonObjectを文字列化します
     * </PRE>
     * 
     * @param json 元のJsonObject
     * 
     * @return 文字列化したJsonObject
     */
    public static String toString(JSONObject json) {
        // Null in gives null out, not the string "null".
        String ret = null;
        if (json != null) {
            ret = json.toString();
        }
        return ret;
    }

    /**
     * <PRE>
     * JSONObjectを作成します
     * </PRE>
     * 
     * @param mappings mappingsのMap（キーはName要素）
     * 
     * @return JSONObject
     * 
     * @throws JSONException
     */
    public static JSONObject putObject(Map<String, Object> mappings)
            throws JSONException {
        return putObject(null, mappings);
    }

    /**
     * <PRE>
     * JSONObjectを作成します
     * </PRE>
     * 
     * @param objName JSONObjectの名前
     * @param mappings mappingsのMap（キーはName要素）
     * 
     * @return JSONObject
     * 
     * @throws JSONException
     */
    public static JSONObject putObject(String objName, Map<String, Object> mappings)
            throws JSONException {
        // An empty map leaves child null, so the result is null instead of an empty object.
        JSONObject json = null;
        Set<String> maps = null;
        JSONObject child = null;

        maps = mappings.keySet();
        for (String name : maps) {
            child = putObject(child, name, mappings.get(name));
            if (child == null) {
                break;
            }
        }

        if (child != null) {
            if (objName != null) {
                // With a name, the built object is wrapped one level. objName "user" with map
                // {id=1} gives {"user":{"id":1}}.
                json = putObject(objName, child);
            } else {
                json = child;
            }
        }

        return json;
    }

    /**
     * <PRE>
     * JSONObjectを作成します
     * </PRE>
     * 
     * @param name name
     * @param value value
     * 
     * @return JSONObject
     * 
     * @throws JSONException
     */
    public static JSONObject putObject(String name, Object value)
            throws JSONException {
        return putObject(null, name, value);
    }
    
    /**
     * <PRE>
     * JSONObjectを作成します
     * </PRE>
     * 
     * @param jsonObj すでに作成されているJSONObject
     * @param name name
     * @param value value
     * 
     * @return JSONObject
     * 
     * @throws JSONException
     */
    public static JSONObject putObject(JSONObject jsonObj, String name, Object value)
            throws JSONException {
        // A given object is filled in place and returned, so chained calls build one object.
        JSONObject ret = null;
        if (jsonObj == null) {
            ret = new JSONObject();
        } else {
            ret = jsonObj;
        }
        // Putting a name that already exists replaces its value.
        ret.put(name, value);
        return ret;
    }

    /**
     * <PRE>
     * JSONArrayを作成します
     * </PRE>
     * 
     * @param jsonArrObj すでに作成されているJSONArray
     * @param value value
     * 
     * @return JSONArray
     * 
     * @throws JSONException
     */
    public static JSONArray putArrayObject(JSONArray jsonArrObj, String value)
            throws JSONException {
        JSONArray ret = null;
        if (jsonArrObj == null) {
            ret = new JSONArray();
        } else {
            ret = jsonArrObj;
        }
        // Appends at the end. A null array starts a new one, so pass the returned array into the
        // next call.
        ret.put(value);
        return ret;
    }

    /**
     * <PRE>
     * JSONArrayを作成します
     * </PRE>
     * 
     * @param mappingsList mappingsのリスト
     * 
     * @return JSONArray
     * 
     * @throws JSONException
     */
    public static JSONArray putArrayObject(List<Map<String, Object>> mappingsList)
            throws JSONException {
        // An empty list returns null, not an empty array.
        JSONArray array = null;
        for (Map<String,Object> mappings : mappingsList) {
          array = putArrayObject(array, mappings);
        }
        return array;
    }

    /**
     * <PRE>
     * JSONArrayを作成します
     * </PRE>
     * 
     * @param jsonArrObj すでに作成されているJSONArray
     * @param mappings mappingsのMap（キーはName要素）
     * 
     * @return JSONArray
     * 
     * @throws JSONException
     */
    public static JSONArray putArrayObject(JSONArray jsonArrObj, Map<String, Object> mappings)
            throws JSONException {
        JSONArray ret = null;
        if (jsonArrObj == null) {
            ret = new JSONArray();
        } else {
            ret = jsonArrObj;
        }
        // Each map becomes one element. An empty map makes putObject return null, and that null is
        // what gets appended.
        ret.put(putObject(mappings));
        return ret;
    }

    /**
     * <PRE>
     * JSONArrayを作成します
     * </PRE>
     * 
     * @param jsonArrObj すでに作成されているJSONArray
     * @param jsonObj 作成されているJSONObject
     * 
     * @return JSONArray
     * 
     * @throws JSONException
     */
    public static JSONArray putArrayObject(JSONArray jsonArrObj, JSONObject jsonObj)
            throws JSONException {
        JSONArray ret = null;
        if (jsonArrObj == null) {
            ret = new JSONArray();
        } else {
            ret = jsonArrObj;
        }
        ret.put(jsonObj);
        return ret;
    }

    /**
     * <PRE>
     * JSONArrayを作成します
     * </PRE>
     * 
     * @param mappings mappingsのMap（キーはName要素）
     * 
     * @return JSONArray
     * 
     * @throws JSONException
     */
    public static JSONArray putArrayObject(Map<String, Object> mappings)
            throws JSONException {
        return putArrayObject(null, mappings);
    }
}
