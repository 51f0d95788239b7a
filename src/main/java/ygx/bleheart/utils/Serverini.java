/*
 * Static helpers for a heart-rate app: account fields kept as one JSON string under the
 * "AccountInfo" preference, a device UUID, a heart-rate zone calculation, a background loader, and
 * version, install and uninstall helpers. The account getters parse that JSON on every call and
 * return "" when it is missing or unreadable, while setUserName writes the whole object back.
 * setbg reads the "bg_url" and "BlurRadius" preferences and falls back to the bundled bg drawable
 * on errors.
 */
package ygx.bleheart.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import ygx.bleheart.R;
import ygx.bleheart.bean.HeartBean;

public class Serverini {

    /**
     * 提醒次数
     */
    public static int HeartTimes = 3;//默认3次心率报警提醒
    /**
     * 提醒次数
     */
    public  static   int HeartCalorTimes =   HeartTimes; //默认3次心率卡路里提醒

    /**
     * Returns the "account" field, or "" when nothing is stored, parsing fails or the key is
     * absent; the second try swallows the exception from a null object or missing key.
     */
    public  static  String  getAccount(Context context){
        JSONObject object = null;

        try {
            //这里保存的是当前登录的用户名和密码
            String s = SharedPreferencesUtil.get(context, "AccountInfo");
            object = JSONObject.parseObject(s);

        } catch (Exception e) {
            Log.e("E", e.getMessage());
        }
        String temp = "";
        try {
            temp = object.get("account").toString();
        } catch (Exception e) {
        }
        return temp;
    }
    public  static  String  getPassword(Context context){
        JSONObject object = null;

        try {
            //这里保存的是当前登录的用户名和密码
            String s = SharedPreferencesUtil.get(context, "AccountInfo");
            object = JSONObject.parseObject(s);

        } catch (Exception e) {
            Log.e("E", e.getMessage());
        }
        String temp = "";
        try {
            // Reading "account" first means the password is returned only when an "account" key
            // also exists; otherwise the exception skips the assignment.
            object.get("account").toString();

            temp = object.get("password").toString();
        } catch (Exception e) {
        }
        return temp;
    }
    public static String getUserName(Context context) {
        JSONObject object = null;

        try {
            //这里保存的是当前登录的用户名和密码
            String s = SharedPreferencesUtil.get(context, "AccountInfo");
            object = JSONObject.parseObject(s);

        } catch (Exception e) {
            Log.e("E", e.getMessage());
        }
        String temp = "";
        try {

            temp = object.get("username").toString();
        } catch (Exception e) {
        }
        return temp;
    }

    public static void setUserName(Context context, String value) {
        JSONObject object = null;

        try {
            //这里保存的是当前登录的用户名和密码
            String s = SharedPreferencesUtil.get(context, "AccountInfo");
            object = JSONObject.parseObject(s);
            // If AccountInfo is absent or not a JSON object, the error is logged and nothing is
            // saved; otherwise the other keys are kept because the whole parsed object is written
            // back.
            object.put("username", value);
            SharedPreferencesUtil.set(context, "AccountInfo", object.toJSONString());
        } catch (Exception e) {
            Log.e("E", e.getMessage());
        }

    }

    /**
     * The ANDROID_ID hash fills the high 64 bits; the device ID hash shifted left 32 and ORed with
     * the SIM serial hash fills the low 64. Prefixing "" turns a null result into the text "null"
     * instead of throwing.
     */
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public static String getDeviceId(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    /**
     * 获取最大心率
     *
     * @param age
     * @param name
     * @param weight
     * @param value
     * @return
     */
    public static HeartBean getHeartMax(String age, String name, String weight, String value) {
        // Empty strings fall back to age 18, weight 50, male and a rate of 0; null inputs throw.
        if (age.equals("")) {
            age = "18";
        }
        if (weight.equals("")) {
            weight = "50";
        }
        if (name.equals("")) {
            name = "男";
        }
        if (value.equals("")) {
            value = "0";
        }
        // Age is halved with integer division, so 25 counts as 12. Example: age 18, weight 50,
        // male gives 210 - 9 - 5.5 = 195.5, truncated to 195, plus 4 = 199.
        double tempvalue = (210 - Integer.parseInt(age) / 2 - Double.parseDouble(weight) * 2.2 * 0.05);
        int maxvalue = new Double(tempvalue).intValue();//最大心率
        if (name.equals("男")) {
            maxvalue = new Double(tempvalue).intValue() + 4;
        }
        // Value 150 with max 199 gives 75.37, stored as "75" and classed as type 3; types 0 to 5
        // cover below 50, each 10-point band from 50, and 90 or above. Non-numeric input throws
        // NumberFormatException.
        double tempxzvalue = (Double.parseDouble(value) / maxvalue * 100);//占比
        int xzvalue = new Double(tempxzvalue).intValue();//占比
        HeartBean temp = new HeartBean();
        temp.setValue("" + xzvalue);

        if (xzvalue < 50) {
            temp.setHeartType(0);
        } else if (xzvalue >= 50 && xzvalue < 60) {
            temp.setHeartType(1);
        } else if (xzvalue >= 60 && xzvalue < 70) {
            temp.setHeartType(2);
        } else if (xzvalue >= 70 && xzvalue < 80) {
            temp.setHeartType(3);
        } else if (xzvalue >= 80 && xzvalue < 90) {
            temp.setHeartType(4);
        } else if (xzvalue >= 90) {
            temp.setHeartType(5);
        }
        return temp;
    }


    public static void setbg(Context context, ImageView imageView_content) {
        Bitmap bkg;
        try {
            //背景url
            String bg_url = SharedPreferencesUtil.get(context, "bg_url");
            //模糊效果
            int  lbdu=0;
            // An unset radius means no blur; a non-numeric one throws and the outer catch shows
            // the default drawable.
            String temp = SharedPreferencesUtil.get(context, "BlurRadius");
            if (temp.length() > 0) {
                lbdu = Integer.parseInt(temp);
            }
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            //获取屏幕宽
            int screenWidth = dm.widthPixels;
            //获取屏幕高度
            int screenHeight = dm.heightPixels;
            //获取屏幕密度
            float density = dm.density;
            //获取屏幕分辨率
            int densityDpi = dm.densityDpi;
            if (bg_url.length() > 0) {
                try {
                    // A "file:" prefix names an asset opened through AssetManager once the prefix
                    // is stripped; any other value is a filesystem path.
                    if (bg_url.startsWith("file")) {
                        String temp2 = bg_url.replace("file:", "");
                        AssetManager am = context.getAssets();
                        InputStream is = am.open(temp2);
                        bkg = BitmapFactory.decodeStream(is);
                        is.close();
                    } else {
                        // decodeFile returns null instead of throwing when the file cannot be
                        // decoded, so the inner fallback is not reached in that case.
                        bkg = BitmapFactory.decodeFile(bg_url);
                    }
                } catch (Exception e) {
                    bkg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg);

                }

            } else {
                bkg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg);
            }

            // The blur runs on a third-size copy, e.g. 360×640 for a 1080×1920 screen; with radius
            // 0 the full-size bitmap is shown.
            Bitmap scaledBitmap=Bitmap.createScaledBitmap(bkg, screenWidth/3, screenHeight/3, false);
            Bitmap lbdu_bkg =  bkg;
            if(lbdu>0)
            {
              lbdu_bkg =  FastBlurUtil.doBlur(scaledBitmap,lbdu,true);
            }
            imageView_content.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView_content.setImageBitmap(lbdu_bkg);
        } catch (Exception e) {
            Log.e("setbg", e.getMessage());
            imageView_content.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView_content.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg));
        }
    }

    /**
     * 获取版本号
     *
     * @param context
     * @return
     */
    public static PackageInfo getVersion(Context context) {
        // Returns null when the lookup fails, so callers must check before reading its fields.
        PackageInfo pinfo = null;
        try {
            PackageManager manager = context.getPackageManager();
            pinfo = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pinfo;
    }

    /**
     * 安装
     *
     * @param context
     * @param url
     */
    public static void install(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(url)),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 卸载
     *
     * @param packag
     */
    public static void unstall(Context context, String packag) {
        // packag is parsed as-is, so it must already be a full URI such as "package:" plus the
        // package name, the form ACTION_DELETE expects.
        Uri packageUri = Uri.parse(packag);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        context.startActivity(uninstallIntent);

    }
}
