/*
 * Turns org.json trees into plain Java collections: arrays become ArrayLists, objects become
 * HashMaps, JSONObject.NULL becomes null, and every other value passes through unchanged. toList
 * and fromJson call each other, going one level deeper for each nested array or object.
 */
package com.teltalor.striam.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonHelper {

    // the array as a List: objects as Maps and arrays as Lists all the way down
    public static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    /**
     * For example, {"a":[1,null]} becomes a Map with "a" mapped to a List holding 1 and null.
     */
    static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // A HashMap does not keep the JSON object's key order.
            Map map = new HashMap();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        // JSONObject.NULL is a single sentinel object, so an identity check finds it, while
        // strings, numbers and booleans come back as the parser gave them.
        return json == JSONObject.NULL ? null : json;
    }
}
