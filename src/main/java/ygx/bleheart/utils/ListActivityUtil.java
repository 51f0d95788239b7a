/*
 * Keeps a static list of open activities so they can all be finished together; adding an activity
 * also hides its navigation bar in immersive mode.
 */
package ygx.bleheart.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class ListActivityUtil {
    private static List<Activity> list=new ArrayList<Activity>();

    public static List<Activity> getList()
    {
        return list;
    }

    /**
     * Duplicates are not checked, so adding the same activity twice keeps two entries.
     */
    public static void AddActivity(Activity _activity)
    {
        Window _window = _activity.getWindow();
        WindowManager.LayoutParams params = _window.getAttributes();
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        _window.setAttributes(params);
        list.add(_activity);
    }

    public static void DelActivity(Activity _activity)
    {
        list.remove(_activity);
    }

    /**
     * Calls finish on each entry but does not clear the list itself.
     */
    public static void FinishActivityAll(Activity _activity)
    {
        try {
            for(int i=0;i<list.size();i++)
            {
                list.get(i).finish();
            }

        }catch (Exception es)
        {
            Log.e("E","FinishActivityAll"+es.getMessage());
        }
    }
}
