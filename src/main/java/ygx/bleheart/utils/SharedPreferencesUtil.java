/*
 * Reads and writes strings in the private SharedPreferences file "BleHeart"; get returns "" for an
 * absent key, and set saves synchronously through commit.
 */
package ygx.bleheart.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    public static  String get(Context context,String key){
        SharedPreferences pref = context.getSharedPreferences("BleHeart",   Context.MODE_PRIVATE);
        String  value=pref.getString(key,"");
        return  value;

    }
    public static  void  set(Context context,String key,String value){
        SharedPreferences pref=context.getSharedPreferences("BleHeart",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=pref.edit();
        editor.putString(key,value);
        editor.commit();
    }
}
