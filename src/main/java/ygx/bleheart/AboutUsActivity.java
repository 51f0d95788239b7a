/*
 * Shows an about page by loading HttpUtil.AboutUrl into a transparent WebView with JavaScript
 * enabled and scaled to fit the screen. The activity registers itself with ListActivityUtil on
 * create and removes itself on destroy. Clicking the back text closes it. A key press while the
 * content image holds focus first moves focus to the back text.
 */
package ygx.bleheart;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ygx.bleheart.utils.HttpUtil;
import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.NoDoubleClickListener;

public class AboutUsActivity extends Activity {
    ImageView imageView_content;
    TextView textView_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        ListActivityUtil.AddActivity(this);

        imageView_content=(ImageView) findViewById(R.id.ImageView_content);
        imageView_content.setFocusable(true);

        textView_back=(TextView)findViewById(R.id.TextView_back);
        textView_back.setOnClickListener(new NoDoubleClickListener(){
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });


        WebView webView_main=(WebView)findViewById(R.id.WebView_main);
        webView_main.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings=webView_main.getSettings();
        // JavaScript is turned on so that scripted content on the about page can run.
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setLoadWithOverviewMode(true);            //缩放至屏幕大小
        // Wide viewport, together with overview mode, lets the page's own viewport width apply
        // while the page is zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webView_main.loadUrl(HttpUtil.AboutUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // When the image holds focus, any key first moves focus onto the back text. The key is
        // then still passed to the default handling, so nothing is consumed here.
        if (imageView_content!=null&&imageView_content.isFocused()){
            textView_back.setFocusable(true);
            textView_back.requestFocus();
            textView_back.findFocus();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the activity here pairs with AddActivity in onCreate, so the shared list only
        // holds live activities.
        ListActivityUtil.DelActivity(this);
    }
}
