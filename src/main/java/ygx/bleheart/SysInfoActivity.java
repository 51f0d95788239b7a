/*
 * A settings screen that toggles two stored flags (Bluetooth mode and screensaver), steps a stored
 * blur radius kept within 0 to 100, and picks a background image through PicListActivity. Each
 * setting is stored as a string through SharedPreferencesUtil, and each label is recomputed from
 * the new value right after it is written, so the screen and storage agree. After the blur radius
 * or the background changes, Serverini.setbg is called on imageView_content. D-pad left and right
 * on the focused blur field step the radius, and destroying the screen sends message 2 to
 * MainActivity.dataHandler.
 */
package ygx.bleheart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.NoDoubleClickListener;
import ygx.bleheart.utils.Serverini;
import ygx.bleheart.utils.SharedPreferencesUtil;

public class SysInfoActivity extends Activity{

	TextView 	textView_pic,textView_save,textView_lable_1,textView_lable_2,textView_blurRadius,textView_back;
	ImageView 	imageView_content,imageView_previous,imageView_next;
	/**
	 * Request code for the picker launched from textView_pic, matched again in onActivityResult.
	 */
	final int 	CHOOSE_PHOTO = 1;
	/**
	 * Holds the last "url" extra returned by the picker, which is also stored under "bg_url".
	 */
	String url="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sysinfo);
		ListActivityUtil.AddActivity(this); //加入Activity管理

		initView();
		showBleModel();
		showScreenModel();
	}

	private void showBleModel(){
		String bleModel = SharedPreferencesUtil.get(this, "bleModel");
		// The low-latency text is the default and is replaced only when the stored value is
		// exactly "1", so an empty or any other value shows low-latency.
		textView_lable_1.setText("蓝牙模式:低延时模式");
		if( bleModel.equals("1") )
			textView_lable_1.setText("蓝牙模式:低电量模式");
	}

	private void changeBleModel(){
		String   bleModel = SharedPreferencesUtil.get(this, "bleModel");
		// Flips the flag: "1" becomes "0", and anything else, including an empty value, becomes
		// "1".
		if(bleModel.equals("1"))
			bleModel = "0";
		else
			bleModel = "1";
		SharedPreferencesUtil.set(this, "bleModel",bleModel);
		textView_lable_1.setText("蓝牙模式:低延时模式");
		if( bleModel.equals("1") )
			textView_lable_1.setText("蓝牙模式:低电量模式");
	}

	private void showScreenModel(){
		String screenModel = SharedPreferencesUtil.get(this, "ScreenModel");
		textView_lable_2.setText("屏保已关闭");
		if( screenModel.equals("1") )
			textView_lable_2.setText("屏保已开启");
	}

	private void changeScreenModel(){
		String   screenModel= SharedPreferencesUtil.get(this, "ScreenModel");
		if(screenModel.equals("1"))
			screenModel = "0";
		else
			screenModel = "1";
		SharedPreferencesUtil.set(this, "ScreenModel",screenModel);
		textView_lable_2.setText("屏保已关闭");
		if( screenModel.equals("1") )
			textView_lable_2.setText("屏保已开启");
	}

	private void initView(){
		textView_lable_1 = (TextView) findViewById(R.id.TextView_lable_1);
		textView_lable_1.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				changeBleModel();

				// Runs after changeBleModel, so the new "bleModel" value is already stored when
				// MainActivity.bleHandler receives empty message 0.
				MainActivity.bleHandler.sendEmptyMessage(0);
			}
		});

		textView_lable_2 = (TextView) findViewById(R.id.TextView_lable_2);
		textView_lable_2.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				changeScreenModel();
			}
		});

		imageView_content = (ImageView) findViewById(R.id.ImageView_content);
		// Lets the image take D-pad focus; onKeyDown moves focus off it again on the next key.
		imageView_content.setFocusable(true);
		imageView_previous= (ImageView) findViewById(R.id.ImageView_previous);
		imageView_next = (ImageView) findViewById(R.id.ImageView_next);
		imageView_previous.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				Del();
			}
		});
		imageView_next.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				Add();
			}
		});

		textView_blurRadius = (TextView) findViewById(R.id.TextView_blurRadius);
		String BlurRadius = SharedPreferencesUtil.get(this,"BlurRadius");
		// The layout text is replaced only when a radius is stored; Add and Del parse this text,
		// so it must always be an integer.
		if(BlurRadius.length()>0)
			textView_blurRadius.setText(""+BlurRadius);

		textView_back = (TextView) findViewById(R.id.TextView_back);
		textView_back.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				SysInfoActivity.this.finish();
			}
		});

		textView_save = (TextView) findViewById(R.id.TextView_save);
		textView_save.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// Only swaps the label between the two texts; nothing is written here.
				if( textView_save.getText().equals("保存") )
					textView_save.setText("编辑");
				else
					textView_save.setText("保存");
			}
		});

		textView_pic = (TextView) findViewById(R.id.TextView_pic);
		textView_pic.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				Intent albumIntent = new Intent();
				albumIntent.setClass(SysInfoActivity.this, PicListActivity.class);
				// The chosen picture comes back through onActivityResult under CHOOSE_PHOTO.
				SysInfoActivity.this.startActivityForResult(albumIntent, CHOOSE_PHOTO);
			}
		});
	}

	private void Add(){
		// The radius is read from the displayed text, not from storage; for example "100" becomes
		// 101 and is clamped to 100. A non-integer text makes parseInt throw
		// NumberFormatException.
		int BlurRadius = Integer.parseInt(textView_blurRadius.getText().toString());
		BlurRadius++;

		if(BlurRadius>100)
			BlurRadius=100;
		textView_blurRadius.setText(""+BlurRadius);
		// Stored before setbg is called, so setbg runs after the new value is saved.
		SharedPreferencesUtil.set(SysInfoActivity.this,"BlurRadius",""+BlurRadius);

		Serverini.setbg(this,imageView_content);
	}
	private void Del(){
		// For example "0" becomes -1 and is clamped to 0.
		int BlurRadius = Integer.parseInt(textView_blurRadius.getText().toString());
		BlurRadius--;

		if(BlurRadius<0)
			BlurRadius=0;
		textView_blurRadius.setText(""+BlurRadius);
		SharedPreferencesUtil.set(SysInfoActivity.this,"BlurRadius",""+BlurRadius);

		Serverini.setbg(this,imageView_content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CHOOSE_PHOTO: //选择照片结果回调
			if(resultCode == RESULT_OK){
				// Only a RESULT_OK answer changes the background; "url" is stored under "bg_url"
				// before setbg runs.
				url = data.getStringExtra("url");
				SharedPreferencesUtil.set(this, "bg_url",url);
				Serverini.setbg(this,imageView_content);
			}
			break;
		}
	}

	public  String selectImage(Context context, Intent data) {
		String picturePath = null;
        Uri selectedImage = data.getData();
        if(selectedImage != null) {
            String uriStr = selectedImage.toString();
            String preStr = uriStr.substring(10, uriStr.length());
            if(preStr.startsWith("com.sec.android.gallery3d")){
                // 三星图库的文件可能不在本地,不返回路径
                return picturePath;
            }
        }
        String[] filePathColumn = { MediaStore.Images.Media.DATA };

        // Queries the MediaStore DATA column and returns that column from the first row.
        Cursor cursor = context.getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);

        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        picturePath = cursor.getString(columnIndex);

        cursor.close();

        return picturePath;
    }

	public File saveImage(Bitmap bmp) {
	    // A fixed file name in the external storage root, so each call overwrites the previous
	    // image.
	    String fileName="heart_bg.jpg";

	    File appDir = Environment.getExternalStorageDirectory();

	    File file = new File(appDir, fileName);

	    try {
	    	if(!file.exists())
				file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
	        // JPEG at quality 100; any exception is only printed, and the File is returned either
	        // way.
	        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        fos.flush();
	        fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return file;
	}

	/**
	 * 销毁Activity
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sent before the activity is removed from ListActivityUtil.
		MainActivity.dataHandler.sendEmptyMessage(2);

		//销毁Activity
		ListActivityUtil.DelActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the image holds focus, focus moves to the back button before the key is handled.
		if(imageView_content!=null)
			if(imageView_content.isFocused()){
			// 只能这样才能让控件失去焦点
			textView_back.setFocusable(true);
			textView_back.requestFocus();
			textView_back.findFocus();
		}

		// Left and right are consumed only while the blur field has focus; every other case falls
		// through to the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if(textView_blurRadius.isFocused()){
					Del();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(textView_blurRadius.isFocused()){
					Add();
					return true;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
