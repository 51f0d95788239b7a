/*
 * Static helpers that show a short Toast, and that log at error level only when the app is built
 * debuggable.
 */
package ygx.bleheart.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

public class AlertUtil {
    /*
    显示Toast提示
     */
    public static void show(Context content,String msg)
    {
        Toast.makeText(content,msg,Toast.LENGTH_SHORT).show();
    }

    /*
   调试信息输出
    */
    public static void log(Context content,String type,String msg)
    {
        if(isApkInDebug(content)) {
            Log.e(type, msg);
        }
    }

    /*
判断当前APP是否是Debug版本
 */
    private static boolean isApkInDebug(Context context)
    {
        // Any failure while reading the flags counts as not debuggable, so logging stays silent.
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
