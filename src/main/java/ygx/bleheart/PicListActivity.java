/*
 * Offers a grid of selectable pictures, here filled with one entry built from the bundled bg
 * drawable. Tapping an entry returns its src to the starting activity as the url extra with
 * RESULT_OK. The account is read in onCreate, and initView must run before loadData because
 * loadData sets an adapter on the grid that initView looks up.
 */
package ygx.bleheart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ygx.bleheart.adapter.PicItemViewAdapter;
import ygx.bleheart.bean.PicBean;
import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.NoDoubleClickListener;
import ygx.bleheart.utils.Serverini;

/**
 * 图片选择页面
 */
public class PicListActivity extends Activity {
    String account="";
    ImageView imageView_content;
    TextView textView_back;
    TextView textView_save;
    GridView gridView_content;
    PicItemViewAdapter picItemViewAdapter;
    /**
     * Backs the adapter and the click handler, which maps a grid position straight to an index in
     * this list.
     */
    List<PicBean> listPicBean=new ArrayList<PicBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piclist);
        ListActivityUtil.AddActivity(this);
        account= Serverini.getAccount(this);
        initView();
        loadData();
    }

    private void loadData(){
        picItemViewAdapter=new PicItemViewAdapter(this);
        picItemViewAdapter.setList(listPicBean);
        gridView_content.setAdapter(picItemViewAdapter);
         // Any failure decoding the drawable is swallowed, leaving the grid empty.
         try{
            Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.bg);
            // Id 0 and an empty src; the bitmap is what the grid shows.
            PicBean pic1=new PicBean(0,"",bmp);
            listPicBean.add(pic1);
            picItemViewAdapter.notifyDataSetChanged();
        }catch(Exception e){ }
    }

    /**
     * 初始化控件
     */
    private void initView(){
        imageView_content=(ImageView)findViewById(R.id.ImageView_content);
        imageView_content.setFocusable(true);
        imageView_content.requestFocus();
        imageView_content.findFocus();
        imageView_content.setSelected(true);
        textView_back=(TextView)findViewById(R.id.TextView_back);
        textView_back.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                finish();
            }
        });
        gridView_content=(GridView)findViewById(R.id.GridView_content);
        gridView_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                PicBean bean=listPicBean.get(index);
                Intent intent=new Intent();
                // The result carries whatever getSrc returns for the tapped bean and goes to the
                // activity that started this one for a result.
                intent.putExtra("url",bean.getSrc());
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        ListActivityUtil.DelActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // imageView_content is given focus in initView, so a key press while it still holds focus
        // first moves focus onto the back text, then normal key handling continues.
        if(imageView_content!=null&&imageView_content.isFocused()){
             //当前在主页面
            textView_back.setFocusable(true);
            textView_back.requestFocus();
            textView_back.findFocus();
        }
        return super.onKeyDown(keyCode, event);
    }
}
