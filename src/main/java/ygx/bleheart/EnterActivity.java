/*
 * Acts as a splash screen: after three seconds it tries an automatic login with the stored account
 * and password, then opens either the main screen or the login screen and finishes itself. The
 * logo is chosen from the build's PublishType string resource. On a successful login, the request
 * fields plus the returned user name are saved as AccountInfo JSON in shared preferences.
 * onDestroy drops the pending delayed login so it cannot run after the activity is gone.
 */
package ygx.bleheart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ygx.bleheart.utils.AlertUtil;
import ygx.bleheart.utils.DateUtil;
import ygx.bleheart.utils.HttpUtil;
import ygx.bleheart.utils.LinkedTreeMapUtil;
import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.Serverini;
import ygx.bleheart.utils.SharedPreferencesUtil;

public class EnterActivity extends Activity {
    Handler handler=new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter);
        ListActivityUtil.AddActivity(this);

        ImageView imageView_content=(ImageView)findViewById(R.id.ImageView_content);
        imageView_content.setFocusable(true);
        ImageView ImageView_logo=(ImageView)findViewById(R.id.ImageView_logo);

        // PublishType "1" and "2" each select their own logo. Any other value leaves the logo that
        // the layout sets.
        if (getString(R.string.ANDROID_BUILD_PublishType).equals("1")){
            ImageView_logo.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.xiaomi_logo));
        }
        if (getString(R.string.ANDROID_BUILD_PublishType).equals("2")){
            ImageView_logo.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.dangbei_logo));
        }



        // Login starts 3000 ms after creation. This posted runnable is the one cleared in
        // onDestroy.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                login();
            }
        },3000);

    }

    private void login() {
        String Account= Serverini.getAccount(this);
        String Password=Serverini.getPassword(this);


        // An empty account or password skips the network call entirely and goes straight to the
        // login screen.
        if (Account.length()==0){
            showLoginActivity();
            return;
        }

        if (Password.length()==0){
            showLoginActivity();
            return;
        }

        // The object is final because the callback reuses it. On success, the same object with
        // username added becomes the stored AccountInfo, holding method, account, password, time
        // and username.
        final JSONObject params =new JSONObject();
        params.put("method","login");
        params.put("account",Account);
        params.put("password",Password);
        params.put("time", DateUtil.getStringDate());

        HttpUtil.getinstance();
        HttpUtil.post(params, new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                try {
                    JSONObject map=response.body();
                    if (LinkedTreeMapUtil.CodeOk(map)){
                        JSONObject obj=map.getJSONObject("data");
                        params.put("username",obj.get("UserName"));
                        SharedPreferencesUtil.set(EnterActivity.this,"AccountInfo",params.toJSONString());
                        showMainActivity();
                    }else {
                        // A response that LinkedTreeMapUtil does not accept sends the user to
                        // login silently, without an alert.
                        showLoginActivity();
                    }
                }catch (Exception e){
                    showLoginActivity();
                    AlertUtil.show(EnterActivity.this,"登录异常:100");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable throwable) {
                // A transport failure shows code 101 and then falls back to the login screen.
                AlertUtil.show(EnterActivity.this,"网络异常:101");
                showLoginActivity();
            }
        });


    }


    private void showLoginActivity() {
        Intent intent=new Intent();
        intent.setClass(this,LoginActivity.class);
        startActivity(intent);
        // Finishing after the start keeps the splash screen out of the back stack.
        finish();
    }

    private void showMainActivity() {
        Intent intent=new Intent();
        intent.setClass(this,MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null clears every pending runnable on this handler, including the delayed login.
        handler.removeCallbacksAndMessages(null);
        ListActivityUtil.DelActivity(this);
    }
}
