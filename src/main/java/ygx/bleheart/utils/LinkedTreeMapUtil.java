/*
 * Helpers for maps decoded by Gson: one copies a LinkedTreeMap's top-level entries into a fastjson
 * JSONObject, and the other checks a response's code field.
 */
package ygx.bleheart.utils;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.internal.LinkedTreeMap;

import java.util.Iterator;
import java.util.Map;

public class LinkedTreeMapUtil {
    /*
               LinkedTreeMap to JSONObject
             */
    public static JSONObject LinkedTreeMapToJSONObject(Object treemap)
    {
        // Nested values are copied as they are, not converted. If the argument is not a
        // LinkedTreeMap or a key is not a String, the error is logged and the empty or partly
        // filled object is returned.
        JSONObject json=null;
        try{
            json=new JSONObject();
            LinkedTreeMap linked=(LinkedTreeMap)treemap;
            Iterator iter = linked.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                json.put(key, linked.get(key));
            }
        }catch(Exception ex)
        {
            Log.e("E",ex.getMessage());
        }
        return json;
    }

    /*
    判断返回数据中的code是否为1
     */
    public static boolean CodeOk(Map data)
    {
        if(data!=null && data.containsKey("code")) {
            // The value is parsed through Double because Gson reads JSON numbers as doubles: "1.0"
            // gives 1 and passes, while a missing key gives false.
            int code=Double.valueOf(data.get("code").toString()).intValue();
            if(code==1) {
                return true;
            } else {
                return false;
            }
        }else {
            return false;
        }
    }
}
