/*
 * Menu screen for the signed-in user: four labels open the profile, system, group and upload
 * screens, the back label closes this screen, and one label logs out. Logging out replaces the
 * stored AccountInfo with an empty JSON object, finishes every activity registered in
 * ListActivityUtil, and opens the login screen. The screen joins that registry in onCreate and
 * leaves it in onDestroy, and any key pressed while the header image has focus moves focus to the
 * back label.
 */
package ygx.bleheart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.NoDoubleClickListener;
import ygx.bleheart.utils.SharedPreferencesUtil;

public class UserCenterActivity extends Activity {

    ImageView imageView_content;
    TextView textView_back;
    TextView textView_lable_0;
    TextView textView_lable_sys;
    TextView textView_lable_2;
    TextView textView_lable_upload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_usercenter);

        // Registering here lets the logout handler below finish this screen along with the others.
        ListActivityUtil.AddActivity(this);

        initView();

    }

    private void initView() {

        imageView_content = (ImageView) findViewById(R.id.ImageView_content);
        // Made focusable so that it can hold focus; onKeyDown checks that focus.
        imageView_content.setFocusable(true);


        textView_lable_0 = (TextView) findViewById(R.id.TextView_lable_0);
        // Every label uses NoDoubleClickListener, so its handler runs through onNoDoubleClick
        // instead of onClick.
        textView_lable_0.setOnClickListener(new NoDoubleClickListener() {
                                                @Override
                                                public void onNoDoubleClick(View v) {
                                                    showUserCenterInfoActivity();
                                                }
                                            }
        );

        textView_back = (TextView) findViewById(R.id.TextView_back);
        textView_back.setOnClickListener(new NoDoubleClickListener() {
                                             @Override
                                             public void onNoDoubleClick(View v) {
                                                 finish();
                                             }
                                         }
        );


        // Kept as a local because no other method uses it.
        TextView textView_lable_3 = (TextView) findViewById(R.id.TextView_lable_3);
        textView_lable_3.setOnClickListener(new NoDoubleClickListener() {
                                                @Override
                                                public void onNoDoubleClick(View v) {
                                                    //清空用户数据
                                                    SharedPreferencesUtil.set(UserCenterActivity.this, "AccountInfo", new JSONObject().toJSONString());
                                                    //清空所有activity
                                                    ListActivityUtil.FinishActivityAll(UserCenterActivity.this);
                                                    //进入登录界面
                                                    showLoginActivity();
                                                    finish();
                                                }
                                            }
        );

        textView_lable_sys = (TextView) findViewById(R.id.TextView_lable_sys);
        textView_lable_sys.setOnClickListener(new NoDoubleClickListener() {
                                                  @Override
                                                  public void onNoDoubleClick(View v) {
                                                      showSysInfoActivity();
                                                  }
                                              }
        );

        textView_lable_2 = (TextView) findViewById(R.id.TextView_lable_2);
        textView_lable_2.setOnClickListener(new NoDoubleClickListener() {
                                                @Override
                                                public void onNoDoubleClick(View v) {
                                                    showGroupInfoActivity();
                                                }
                                            }
        );

        textView_lable_upload = (TextView) findViewById(R.id.TextView_lable_upload);
        textView_lable_upload.setOnClickListener(new NoDoubleClickListener() {
                                                     @Override
                                                     public void onNoDoubleClick(View v) {

                                                         // The show methods start the new screen on top and
                                                         // leave this one open; only showLoginActivity also
                                                         // finishes this screen.
                                                         showUpLoadInfoActivity();
                                                     }
                                                 }
        );


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the AddActivity call in onCreate.
        ListActivityUtil.DelActivity(this);
    }

    //进入登录界面
    private void showLoginActivity() {
        // Finishes this screen after starting login, so going back from the login screen does not
        // return here.
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void showUpLoadInfoActivity() {
        Intent intent = new Intent();
        intent.setClass(this, UpLoadInfoActivity.class);
        startActivity(intent);

    }

    private void showUserCenterInfoActivity() {
        Intent intent = new Intent();
        intent.setClass(this, UserCenterInfoActivity.class);
        startActivity(intent);

    }

    private void showSysInfoActivity() {
        Intent intent = new Intent();
        intent.setClass(this, SysInfoActivity.class);
        startActivity(intent);

    }

    private void showGroupInfoActivity() {
        Intent intent = new Intent();
        intent.setClass(this, GroupInfoActivity.class);
        startActivity(intent);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Any key pressed while the image is focused moves focus to the back label before the
        // normal key handling runs.
        if (imageView_content != null && imageView_content.isFocused()) {
            textView_back.setFocusable(true);
            textView_back.requestFocus();
            textView_back.findFocus();
        }

        return super.onKeyDown(keyCode, event);
    }
}
