/*
 * Shows a login form, checks that the account and password are not empty, and posts them with a
 * timestamp through HttpUtil. On a successful reply it saves the request fields plus the returned
 * user name under the AccountInfo preference, then opens MainActivity and closes itself. The
 * finish button is disabled and relabelled while a request is in flight, and each exit of login()
 * and both callbacks call setBtnFinishEable to restore it. The activity registers itself with
 * ListActivityUtil on create and removes itself on destroy.
 */
package ygx.bleheart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ygx.bleheart.utils.AlertUtil;
import ygx.bleheart.utils.DateUtil;
import ygx.bleheart.utils.HttpUtil;
import ygx.bleheart.utils.LinkedTreeMapUtil;
import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.NoDoubleClickListener;
import ygx.bleheart.utils.SharedPreferencesUtil;

public class LoginActivity extends Activity {
    EditText editText_account;
    EditText editText_password;
    Button button_finish;
    TextView textView_about;
    ImageView imageView_content;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ListActivityUtil.AddActivity(this);
        iniView();
    }

    /**
     * 初始化控件
     */
    private void iniView(){
        imageView_content = (ImageView)findViewById(R.id.ImageView_content);
        imageView_content.setFocusable(true);
        textView_about=(TextView)findViewById(R.id.TextView_about);
        textView_about.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                showAboutUsActivity();
            }
        });
        editText_account=(EditText)findViewById(R.id.EditText_account);
        editText_password=(EditText)findViewById(R.id.EditText_password);
        // Requesting focus here makes the account field the starting focus, ahead of the focusable
        // image set up above.
        editText_account.setFocusable(true);
        editText_account.requestFocus();
        editText_account.findFocus();
        button_finish=(Button)findViewById(R.id.Button_finish);
        button_finish.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Disabling the button before login() runs blocks a second submit while the
                // request is pending; login() or its callbacks re-enable it.
                button_finish.setText("登录中...");
                button_finish.setEnabled(false);
                login();
            }
        });
        TextView textView_back=(TextView)findViewById(R.id.TextView_back);
        textView_back.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                finish();
            }
        });
    }

    /**
     * 设置按钮可用
     */
    private void setBtnFinishEable(){
        button_finish.setText("登录");
        button_finish.setEnabled(true);
    }

    /**
     * 按钮登录事件
     */
    private void login(){
        // Both values are trimmed, so input made only of spaces counts as empty.
        String account=editText_account.getText().toString().trim();
        String password=editText_password.getText().toString().trim();
        // On an empty field the button is restored at once and focus moves to the field to fill;
        // no request is sent.
        if(account.length()==0){
            setBtnFinishEable();
            editText_account.requestFocus();//获取焦点
            editText_account.findFocus();
            return;
        }
        if(password.length()==0){
            setBtnFinishEable();
            editText_password.requestFocus();//获取焦点
            editText_password.findFocus();
            return;
        }
        // params is final because the callback below reuses it: on success it gains a username key
        // and is then stored as the saved account record, password included.
        final JSONObject params=new JSONObject();
        params.put("method","login");
        params.put("account",account);
        params.put("password",password);
        params.put("time",DateUtil.getStringDate());
        // getinstance() is called before the static post; its return value is not used.
        HttpUtil.getinstance();
        HttpUtil.post(params, new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject>call, Response<JSONObject> response) {
                // Restoring the button first means it is re-enabled whatever the reply holds.
                setBtnFinishEable();
                try {
                    JSONObject map=response.body();
                      // When the reply lacks a data object, obj.get below throws, and the catch
                      // reports that as error 100.
                      if(LinkedTreeMapUtil.CodeOk(map)){
                        JSONObject obj=map.getJSONObject("data");
                        params.put("username",obj.get("UserName"));
                        // The stored JSON holds method, account, password, time and username.
                        SharedPreferencesUtil.set(LoginActivity.this,"AccountInfo",params.toJSONString());
                        showMainActivity();
                    }else{
                        AlertUtil.show(LoginActivity.this, "登录失败:账号或密码错误." + response);
                    }
                }catch(Exception e){
                    AlertUtil.show(LoginActivity.this,"登录异常:100");
                }
            }

            @Override
            public void onFailure(Call<JSONObject>call, Throwable throwable) {
                // A failure with no reply at all shows error 101 and re-enables the button.
                AlertUtil.show(LoginActivity.this,"网络异常:101");
                setBtnFinishEable();
            }
        });

    }

    /**
     * 显示主界面
     */
    private void showMainActivity(){
        Intent intent=new Intent();
        intent.setClass(this,MainActivity.class);
        startActivity(intent);
        // finish() removes the login screen, so Back from MainActivity does not return here.
        finish();
    }

    /**
     * 关于我们
     */
    private void showAboutUsActivity(){
        Intent intent=new Intent();
        intent.setClass(this,AboutUsActivity.class);
        startActivity(intent);
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        ListActivityUtil.DelActivity(this);
    }
}
