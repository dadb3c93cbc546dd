package jp.co.weltalin.android.ycommonwidget.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <PRE>
 *  Jsonのパーサーです
 * </PRE>
 * 
 * 
 */
public class YJsonParser {
    /** Jsonオブジェクト */
    protected JSONObject mJsonObj;

    public YJsonParser() {
    }

    public YJsonParser(String aJson) throws JSONException {
        init(aJson);
    }

    /**
     * <PRE>
     * 指定された文字列から JSONObject を作成します
     * </PRE>
     * 
     * @param aJson 文字列
     * 
     * @throws JSONException
     */
    public void init(String aJson) throws JSONException {
        // Replaces any previously parsed document. After the no-argument constructor, mJsonObj
        // stays null until this runs, and the getters return their defaults.
        mJsonObj = new JSONObject(aJson);
    }

    /**
     * Returns null when the path or the target is missing, or when the target is JSON null.
     */
    public Object getObject(String[] aParent, String aTarget)
            throws JSONException {
        return getObjectFromArray(null, 0, aParent, aTarget);
    }

    /**
     * <PRE>
     * Json から 文字列の値を取得します
     * 親が対象でない場合のみ NULL が返却されます
     * </PRE>
     * 
     * @param aParent 対象の親のパス
     * @param aTarget ターゲット
     * 
     * @return 文字列の値
     * 
     * @throws JSONException
     */
    public String getString(String[] aParent, String aTarget)
            throws JSONException {
        // aParent lists objects to descend into from the root. {"a","b"} with target "c" reads
        // {"a":{"b":{"c":...}}}.
        return getStringFromArray(null, 0, aParent, aTarget);
    }

    /**
     * <PRE>
     * Json から ブール値の値を取得します
     * 親が対象でない場合のみ false が返却されます
     * </PRE>
     * 
     * @param aParent 対象の親のパス
     * @param aTarget ターゲット
     * 
     * @return ブール値の値
     * 
     * @throws JSONException
     */
    public boolean getBoolean(String[] aParent, String aTarget)
            throws JSONException {
        return getBooleanFromArray(null, 0, aParent, aTarget);
    }

    /**
     * <PRE>
     * Json から Int値の値を取得します
     * 親が対象でない場合のみ 0 が返却されます
     * </PRE>
     * 
     * @param aParent 対象の親のパス
     * @param aTarget ターゲット
     * 
     * @return Int値
     * 
     * @throws JSONException
     */
    public int getInt(String[] aParent, String aTarget) throws JSONException {
        return getIntFromArray(null, 0, aParent, aTarget);
    }

    /**
     * <PRE>
     * Json から Long値の値を取得します
     * 親が対象でない場合のみ 0 が返却されます
     * </PRE>
     * 
     * @param aParent 対象の親のパス
     * @param aTarget ターゲット
     * 
     * @return Long値
     * 
     * @throws JSONException
     */
    public long getLong(String[] aParent, String aTarget) throws JSONException {
        return getLongFromArray(null, 0, aParent, aTarget);
    }

    /**
     * <PRE>
     * Json から Double値の値を取得します
     * 親が対象でない場合のみ 0 が返却されます
     * </PRE>
     * 
     * @param aParent 対象の親のパス
     * @param aTarget ターゲット
     * 
     * @return Double値
     * 
     * @throws JSONException
     */
    public double getDouble(String[] aParent, String aTarget)
            throws JSONException {
        return getDoubleFromArray(null, 0, aParent, aTarget);
    }

    /**
     * <PRE>
     * JsonArray から 要素数を返却します
     * </PRE>
     * 
     * @param aJsonArr JSONArray
     * 
     * @return 要素数
     */
    public int getArrayCount(JSONArray aJsonArr) {
        // A null array counts as 0 elements.
        int count = 0;
        if (aJsonArr != null) {
            count = aJsonArr.length();
        }
        return count;
    }

    /**
     * <PRE>
     * JSONArrayオブジェクトを返却します
     * </PRE>
     * 
     * @param aParent 対象の親のパス
     * 
     * @return JSONArray
     */
    public JSONArray getArrayObject(String[] aParent) {
        return getArrayObject(null, 0, aParent);
    }

    /**
     * <PRE>
     * JSONArrayオブジェクトを返却します
     * </PRE>
     * 
     * @param aJsonArr JSONArray
     * @param aListIndex JSONArrayリストのインデックス
     * @param aParent 対象の親のパス
     * 
     * @return JSONArray
     */
    public JSONArray getArrayObject(JSONArray aJsonArr, int aListIndex,
            String[] aParent) {
        JSONArray retJsonArr = null;

        try {
            JSONObject jsonObj = null;

            if (aJsonArr != null) {
                // An index past the end does not fail. The walk falls back to the root document
                // instead.
                if (aJsonArr.length() > aListIndex) {
                    jsonObj = aJsonArr.getJSONObject(aListIndex);
                }
            }
            if (jsonObj == null) {
                jsonObj = mJsonObj;
            }

            if (jsonObj == null || aParent == null) {
                return retJsonArr;
            }

            // 親を辿ります
            int step = 0;
            for (String parent : aParent) {

                // 対象の親がない場合は処理を抜ける
                if (!jsonObj.has(parent)) {
                    // A missing name ends the walk. The result stays null unless the array was
                    // already found.
                    break;
                }

                // The last path element names the array, and earlier elements must be objects.
                // {"data","list"} returns the array at root.data.list.
                if (++step == aParent.length) {
                    retJsonArr = jsonObj.getJSONArray(parent);
                } else {
                    jsonObj = jsonObj.getJSONObject(parent);
                }
            }

        } catch (JSONException e) {
            // A step of the wrong JSON type is logged and gives null, unlike the value getters,
            // which throw.
            e.printStackTrace();
        }

        return retJsonArr;
    }

    public Object getObjectFromArray(JSONArray aJsonArr, int aListIndex,
            String[] aParent, String aTarget) throws JSONException {
        Object obj = null;

        JSONObject jsonObj = getSubJSONObjectInArray(aJsonArr, aListIndex,
                aParent);

        if (jsonObj != null) {

            // 値取得
            if (!jsonObj.isNull(aTarget)) {
                obj = jsonObj.get(aTarget);
            }
        }

        return obj;
    }

    /**
     * <PRE>
     * JsonArray から 文字列の値を取得します
     * 親が対象でない場合のみ NULL が返却されます
     * </PRE>
     * 
     * @param aJsonArr JSONArray
     * @param aListIndex JSONArrayリストのインデックス
     * @param aParent 対象の親のパス
     * @param aTarget ターゲット
     * 
     * @return 文字列の値
     * 
     * @throws JSONException
     */
    public String getStringFromArray(JSONArray aJsonArr, int aListIndex,
            String[] aParent, String aTarget) throws JSONException {
        String ret = null;

        JSONObject jsonObj = getSubJSONObjectInArray(aJsonArr, aListIndex,
                aParent);

        if (jsonObj != null) {

            // 文字取得
            if (!jsonObj.isNull(aTarget)) {
                // Non-string values are converted, so a number 5 comes back as "5".
                ret = jsonObj.getString(aTarget);
            }
        }

        return ret;
    }

    /**
     * <PRE>
     * JsonArray から ブール値の値を取得します
     * 親が対象でない場合のみ false が返却されます
     * </PRE>
     * 
     * @param aJsonArr JSONArray
     * @param aListIndex JSONArrayリストのインデックス
     * @param aParent 対象の親
     * @param aTarget ターゲット
     * 
     * @return ブール値の値
     * 
     * @throws JSONException
     */
    public boolean getBooleanFromArray(JSONArray aJsonArr, int aListIndex,
            String[] aParent, String aTarget) throws JSONException {
        boolean ret = false;

        JSONObject jsonObj = getSubJSONObjectInArray(aJsonArr, aListIndex,
                aParent);

        if (jsonObj != null) {

            // ブール値取得
            if (!jsonObj.isNull(aTarget)) {
                // The value must be a boolean or the string "true" or "false". Anything else
                // throws JSONException to the caller.
                ret = jsonObj.getBoolean(aTarget);
            }
        }

        return ret;
    }

    /**
     * <PRE>
     * JsonArray から Int値の値を取得します
     * 親、ターゲットが対象でない場合のみ 0 が返却されます
     * </PRE>
     * 
     * @param aJsonArr JSONArray
     * @param aListIndex JSONArrayリストのインデックス
     * @param aParent 対象の親
     * @param aTarget ターゲット
     * 
     * @return Int値の値
     * 
     * @throws JSONException
     */
    public int getIntFromArray(JSONArray aJsonArr, int aListIndex,
            String[] aParent, String aTarget) throws JSONException {
        // 0 is returned for a missing parent, a missing target and a JSON null alike. A stored 0
        // therefore looks the same as absence.
        int ret = 0;

        JSONObject jsonObj = getSubJSONObjectInArray(aJsonArr, aListIndex,
                aParent);

        if (jsonObj != null) {

            // 整数値取得
            if (!jsonObj.isNull(aTarget)) {
                // Numbers and numeric strings are converted with the decimals dropped, so 3.9
                // gives 3. A non-numeric value throws JSONException.
                ret = jsonObj.getInt(aTarget);
            }
        }

        return ret;
    }

    /**
     * <PRE>
     * JsonArray から Long値の値を取得します
     * 親、ターゲットが対象でない場合のみ 0 が返却されます
     * </PRE>
     * 
     * @param aJsonArr JSONArray
     * @param aListIndex JSONArrayリストのインデックス
     * @param aParent 対象の親
     * @param aTarget ターゲット
     * 
     * @return Long値の値
     * 
     * @throws JSONException
     */
    public long getLongFromArray(JSONArray aJsonArr, int aListIndex,
            String[] aParent, String aTarget) throws JSONException {
        long ret = 0;

        JSONObject jsonObj = getSubJSONObjectInArray(aJsonArr, aListIndex,
                aParent);

        if (jsonObj != null) {

            // 整数値取得
            if (!jsonObj.isNull(aTarget)) {
                ret = jsonObj.getLong(aTarget);
            }
        }

        return ret;
    }

    /**
     * <PRE>
     * JsonArray から Double値の値を取得します
     * 親、ターゲットが対象でない場合のみ 0 が返却されます
     * </PRE>
     * 
     * @param aJsonArr JSONArray
     * @param aListIndex JSONArrayリストのインデックス
     * @param aParent 対象の親
     * @param aTarget ターゲット
     * 
     * @return Double値の値
     * 
     * @throws JSONException
     */
    public double getDoubleFromArray(JSONArray aJsonArr, int aListIndex,
            String[] aParent, String aTarget) throws JSONException {
        double ret = 0;

        JSONObject jsonObj = getSubJSONObjectInArray(aJsonArr, aListIndex,
                aParent);

        if (jsonObj != null) {

            // 数値取得
            if (!jsonObj.isNull(aTarget)) {
                ret = jsonObj.getDouble(aTarget);
            }
        }

        return ret;
    }

    /**
     * <PRE>
     * 対象の親のパスを JSONObject にして返却します
     * </PRE>
     * 
     * @param aJsonArr JSONArray
     * @param aListIndex JSONArrayリストのインデックス
     * @param aParent 対象の親のパス
     * 
     * @return JSONObject
     * 
     * @throws JSONException
     */
    protected JSONObject getSubJSONObjectInArray(JSONArray aJsonArr,
            int aListIndex, String[] aParent) throws JSONException {
        JSONObject jsonObj = null;

        if (aJsonArr != null) {
            if (aJsonArr.length() > aListIndex) {
                jsonObj = aJsonArr.getJSONObject(aListIndex);
            }
        }
        // With no array, or with the index past its end, the lookup starts from the root document.
        if (jsonObj == null) {
            jsonObj = mJsonObj;
        }

        // A null path means the target is read from the start object itself.
        if (jsonObj != null && aParent != null) {
            jsonObj = getSubJSONObject(jsonObj, aParent);
        }

        return jsonObj;
    }

    /**
     * <PRE>
     * 対象の親のパスを JSONObject にして返却します
     * </PRE>
     * 
     * @param aJsonObj 起点のJSONObject
     * @param aParent 対象の親のパス
     * 
     * @return JSONObject
     * 
     * @throws JSONException
     */
    protected JSONObject getSubJSONObject(JSONObject aJsonObj,
            String[] aParent) throws JSONException {
        JSONObject retObj = null;
        JSONObject obj = aJsonObj;

        if (obj != null && aParent != null) {
            for (String parent : aParent) {

                // 対象の親がない場合は処理を抜ける
                if (!obj.has(parent)) {
                    // Returning null here makes the value getters return their defaults instead of
                    // throwing.
                    obj = null;
                    break;
                }

                // Throws JSONException when the element exists but is not an object, such as an
                // array or a string. This reaches the caller of the getter.
                obj = obj.getJSONObject(parent);
            }
            retObj = obj;
        }

        return retObj;
    }
}
