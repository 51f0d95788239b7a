/*
 * Shows the stored user name and lets the user edit and save it. onCreate registers the activity
 * with ListActivityUtil, reads the account from Serverini, builds the views and fills the name
 * field. The save label switches the field between read-only and editable. Leaving edit mode posts
 * a modifyUserName request through HttpUtil; on success the name is stored locally and message 1
 * is sent to MainActivity.dataHandler. onDestroy removes the activity from the list, and onKeyDown
 * moves focus from the content image to the back label.
 */
package ygx.bleheart;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ygx.bleheart.utils.AlertUtil;
import ygx.bleheart.utils.HttpUtil;
import ygx.bleheart.utils.LinkedTreeMapUtil;
import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.NoDoubleClickListener;
import ygx.bleheart.utils.Serverini;

public class UserCenterInfoActivity extends Activity {

    ImageView imageView_content;
    TextView textView_back, textView_save;
    EditText editText_username;
    /**
     * Empty until onCreate reads it from Serverini; it is sent as the "account" parameter of the
     * save request.
     */
    String account = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercenterinfo);
        // 加入Activity列表
        ListActivityUtil.AddActivity(UserCenterInfoActivity.this);

        account = Serverini.getAccount(UserCenterInfoActivity.this);

        // initView must run before loadData, because loadData writes into editText_username, which
        // is null until initView finds it.
        initView();
        loadData();
    }

    private void loadData() {
        String username = Serverini.getUserName(UserCenterInfoActivity.this);
        editText_username.setText(username);
    }

    private void initView() {
        imageView_content = (ImageView) findViewById(R.id.ImageView_content);
        imageView_content.setFocusable(true);
        // The image takes focus at start so the disabled name field does not hold it.
        imageView_content.requestFocus();
        imageView_content.findFocus();// 获得焦点
        imageView_content.setSelected(true);

        textView_back = (TextView) findViewById(R.id.TextView_back);
        textView_back.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });

        textView_save = (TextView) findViewById(R.id.TextView_save);
        // The label text holds the mode. "保存" means the user is editing, so a click locks the
        // field and saves; any other text unlocks the field for editing.
        textView_save.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (textView_save.getText().equals("保存")) {
                    textView_save.setText("编辑");
                    editText_username.setEnabled(false);
                    editText_username.setFocusable(false);
                    saveUserName();
                } else {
                    textView_save.setText("保存");
                    editText_username.setEnabled(true);
                    editText_username.setFocusable(true);
                    editText_username.setFocusableInTouchMode(true);
                }
            }
        });

        // The listener above reads this field only on click, after initView has finished, so
        // finding it last is fine; it starts disabled.
        editText_username = (EditText) findViewById(R.id.EditText_username);
        editText_username.setEnabled(false);
        editText_username.setFocusable(false);
    }

    private void saveUserName() {
        final String username = editText_username.getText().toString().trim();
        // A name that trims to nothing, such as "   ", sends no request and puts the screen back
        // into edit mode so the user can type again.
        if (username.length() == 0) {
            textView_save.setText("保存");
            editText_username.setEnabled(true);
            editText_username.setFocusable(true);
            editText_username.findFocus();
            editText_username.setSelected(true);
        } else {
            JSONObject params = new JSONObject();
            params.put("method", "modifyUserName");
            params.put("account", account);
            params.put("UserName", username);

            HttpUtil.getinstance();
            HttpUtil.post(params, new Callback<JSONObject>() {
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    try {
                        JSONObject map = response.body();
                        // The local name is updated and the main screen notified only when CodeOk
                        // accepts the body; otherwise the body's "msg" value is shown.
                        if(LinkedTreeMapUtil.CodeOk(map)){
                            Serverini.setUserName(UserCenterInfoActivity.this, username);
                            AlertUtil.show(UserCenterInfoActivity.this, "保存成功.");
                            MainActivity.dataHandler.sendEmptyMessage(1);
                        }else{
                            AlertUtil.show(UserCenterInfoActivity.this, "保存失败.code="+HttpUtil.getValue(map, "msg"));
                        }
                    }catch (Exception e){
                        // Any exception thrown while handling the body shows code 100, kept apart
                        // from the network code 101.
                        AlertUtil.show(UserCenterInfoActivity.this, "请求异常:100");
                    }
                }

                @Override
                public void onFailure(Call<JSONObject> call, Throwable throwable) {
                    // Transport failures, where no response arrived, show code 101.
                    AlertUtil.show(UserCenterInfoActivity.this, "网络异常:101");
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 删除Activity列表
        ListActivityUtil.DelActivity(UserCenterInfoActivity.this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 内容区有焦点时按键，将焦点移到返回按钮
        if (imageView_content != null && imageView_content.isFocused()) {
            // Focus moves to the back label only while the content image holds it.
            textView_back.setFocusable(true);
            textView_back.requestFocus();
            textView_back.findFocus();
        }
        // The key is still passed on, so Back and other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }
}
