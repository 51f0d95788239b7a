/*
 * Shows and edits one device's details within a group: onCreate reads the device number, user
 * fields and group id from the launching intent, fills the form in initView, then calls
 * HttpUtil.post. With a user id it fetches the bound group-user record, and without one it looks
 * up the user bound to the device; when a device number exists it also fetches device info to draw
 * a QR code. Retrofit callbacks write the shared fields userid and groupuserID, switch the bind
 * icons and show or hide the QR panel. Unbinding and saving post further requests that reuse those
 * ids; on success they signal MainActivity, and GroupInfoActivity when it launched this screen,
 * through static handlers. A sex-picker overlay is driven by clicks and by D-pad keys in
 * onKeyDown.
 */
package ygx.bleheart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ygx.bleheart.utils.AlertUtil;
import ygx.bleheart.utils.DensityUtil;
import ygx.bleheart.utils.HttpUtil;
import ygx.bleheart.utils.LinkedTreeMapUtil;
import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.NoDoubleClickListener;
import ygx.bleheart.utils.Serverini;

public class DeviceInfoActivity extends Activity {
	/**
	 * Filled from Serverini in onCreate before any request, because every request below sends it
	 * as "account".
	 */
	String account = "";
	RelativeLayout relativeLayout_QRCode;
	ImageView imageView_content;
	TextView textView_back;
	Button button_finish;
	TextView textView_bind;
	TextView textView_bindUser;
	TextView textView_save;
	EditText editText_number;
	EditText editText_name;
	EditText editText_h;
	EditText editText_w;
	EditText editText_age;
	EditText editText_phone;
	EditText editText_showNumber;

	RelativeLayout relativeLayout_phone;
	RelativeLayout relativeLayout_sex;
	TextView textView_man;
	TextView textView_man_selected;
	TextView textView_woman;
	TextView textView_woman_selected;
	TextView editText_sex;
	/**
	 * These start as "" but onCreate overwrites them with getStringExtra, which yields null for an
	 * absent extra, so the launching intent has to supply DeviceNumber and userid before their
	 * length() is read.
	 */
	String DeviceNumber = "";
	String age = "";
	String wight = "";
	String sex = "";
	String heigth = "";
	String username = "";
	String showNumber = "";
	/**
	 * Empty means no user is bound yet; it picks the branch in getBindInfo, guards the save
	 * toggle, and is replaced by ids from server replies.
	 */
	String userid = "";
	String GroupID = "";
	/**
	 * Id of the group-user record, set only by server replies (bind lookup, save, update); it is
	 * sent as "ID" when unbinding and stays "" until one of those replies arrives.
	 */
	String groupuserID = "";

	/**
	 * Only the exact value "GroupInfoActivity" matters: it makes successful saves and unbinds also
	 * signal that screen's handler.
	 */
	String activityName = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deviceinfo);
		ListActivityUtil.AddActivity(this);
		DeviceNumber = getIntent().getStringExtra("DeviceNumber");
		age = getIntent().getStringExtra("age");
		wight = getIntent().getStringExtra("wight");
		sex = getIntent().getStringExtra("sex");
		heigth = getIntent().getStringExtra("heigth");
		username = getIntent().getStringExtra("username");
		showNumber = getIntent().getStringExtra("showNumber");
		userid = getIntent().getStringExtra("userid");
		GroupID = getIntent().getStringExtra("GroupID");
		activityName = getIntent().getStringExtra("activityName");
		account=Serverini.getAccount(this);
		initView();
		getBindInfo();
		// Device info, and with it the QR code, is requested only for a non-empty device number.
		if (DeviceNumber.length() > 0) {
			 getServerDeviceInfo();
		}

	}

	/**
	 * Encodes the given text into a square QR bitmap 100dp on each side, converted to pixels for
	 * this screen, passing the launcher icon as the logo bitmap.
	 */
	private void getQRCode(String mac) {
		// 生成带应用图标的二维码
		ImageView imageView_QRCode = (ImageView) this.findViewById(R.id.ImageView_QRCode);
		Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		Bitmap bitmap = EncodingUtils.createQRCode(mac, DensityUtil.dip2px(this, 100.0F), DensityUtil.dip2px(this, 100.0F),
				logoBitmap);
		imageView_QRCode.setImageBitmap(bitmap);
	}

	/**
	 * A known user goes to the bind-record lookup; otherwise the bind-user icon starts disabled
	 * and the server is asked which user owns the device.
	 */
	private void getBindInfo() {
		if (userid.length() > 0) {
			getServerBindInfo();
		} else {
			textView_bindUser.setBackgroundResource(R.drawable.dev_bind_dis);
			getServerUserByBindDevice();
		}
	}

	/**
	 * Posts getUserByDevice; every returned row overwrites userid and the form fields in turn, so
	 * with several rows the last one is what remains on screen.
	 */
	private void getServerUserByBindDevice() {
		JSONObject params = new JSONObject();
		params.put("method", "getUserByDevice");
		params.put("account", account);
		params.put("GroupID", GroupID);
		params.put("DeviceNumber", DeviceNumber);
		HttpUtil.getinstance();
		HttpUtil.post(params, new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				try {
					JSONObject map = response.body();
					if (LinkedTreeMapUtil.CodeOk(map)) {
						JSONArray list = map.getJSONArray("data");
						if (list != null && list.size() > 0) {
							for (int i = 0; i < list.size(); i++) {
								JSONObject temp = list.getJSONObject(i);
								String ID = HttpUtil.getValue(temp, "ID");
								String UserAge = HttpUtil.getValue(temp, "UserAge");
								String UserSex = HttpUtil.getValue(temp, "UserSex");
								String UserName = HttpUtil.getValue(temp, "UserName");
								String Weight = HttpUtil.getValue(temp, "Weight");
								String Height = HttpUtil.getValue(temp, "Height");
								// Adopting the found id lets later save, update and unbind
								// requests act on that user.
								userid = ID;
								editText_name.setText(UserName);
								editText_h.setText(Height);
								editText_w.setText(Weight);
								editText_age.setText(UserAge);
								editText_sex.setText(UserSex);
							}
							textView_bindUser.setBackgroundResource(R.drawable.dev_bind);
						} else {
							// No bound user: the QR panel is revealed, and the same happens below
							// when the reply code is not OK.
							textView_bindUser.setBackgroundResource(R.drawable.dev_bind_dis);
							relativeLayout_QRCode.setVisibility(View.VISIBLE);
						}
					} else {
						 AlertUtil.show(DeviceInfoActivity.this, "暂无绑定数据.");
						relativeLayout_QRCode.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					AlertUtil.show(DeviceInfoActivity.this, "查询异常:100");
				}
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable throwable) {
				AlertUtil.show(DeviceInfoActivity.this, "网络异常:101");
			}
		});
	}

	/**
	 * With an empty device number no request is made and the screen is treated as already bound,
	 * showing the unbind button at once; otherwise getBindDevice is posted with the user id.
	 */
	private void getServerBindInfo() {
		if (DeviceNumber.length() == 0) {
			textView_bindUser.setBackgroundResource(R.drawable.dev_bind);
			textView_bind.setBackgroundResource(R.drawable.dev_bind);
			button_finish.setVisibility(View.VISIBLE);
		} else {
			JSONObject params = new JSONObject();
			params.put("method", "getBindDevice");
			params.put("account", account);
			params.put("GroupID", GroupID);
			params.put("DeviceNumber", DeviceNumber);
			params.put("UserID", userid);
			HttpUtil.getinstance();
			HttpUtil.post(params, new Callback<JSONObject>() {
				@Override
				public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
					try {
						JSONObject map = response.body();
						if (LinkedTreeMapUtil.CodeOk(map)) {
							JSONArray list = map.getJSONArray("data");
							if (list != null && list.size() > 0) {
								for (int i = 0; i < list.size(); i++) {
									JSONObject temp = list.getJSONObject(i);
									String ID = HttpUtil.getValue(temp, "ID");
									// Each row overwrites groupuserID, so the last row's ID is the
									// one later sent by delServerBindDevice.
									groupuserID = ID;
								}
								textView_bindUser.setBackgroundResource(R.drawable.dev_bind);
								textView_bind.setBackgroundResource(R.drawable.dev_bind);
								// The unbind button becomes visible only after a bind record is
								// confirmed.
								button_finish.setVisibility(View.VISIBLE);
							} else {
								AlertUtil.show(DeviceInfoActivity.this, "查询失败.");
								relativeLayout_QRCode.setVisibility(View.VISIBLE);
								textView_bindUser.setBackgroundResource(R.drawable.dev_bind_dis);
								textView_bind.setBackgroundResource(R.drawable.dev_bind_dis);
							}
						} else {
							// A non-OK code only shows the alert, leaving the QR panel and icons
							// as they were.
							AlertUtil.show(DeviceInfoActivity.this, "查询失败.");
						}
					} catch (Exception e) {
						AlertUtil.show(DeviceInfoActivity.this, "查询异常:100");
					}
				}

				@Override
				public void onFailure(Call<JSONObject> call, Throwable throwable) {
					AlertUtil.show(DeviceInfoActivity.this, "网络异常:101");
				}
			});
		}
	}

	/**
	 * Fetches device info to build the QR code content and to check whether the device has a
	 * linked openid.
	 */
	private void getServerDeviceInfo() {
		JSONObject params = new JSONObject();
		params.put("method", "getDeviceInfo");
		params.put("account", account);
		// The MAC is normalised before sending, e.g. "aa:bb:cc:11:22:33" becomes "AABBCC112233".
		params.put("mac", DeviceNumber.replaceAll(":", "").toUpperCase());
		HttpUtil.getinstance();
		HttpUtil.post(params, new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				try {
					JSONObject map = response.body();
					if (LinkedTreeMapUtil.CodeOk(map)) {
						JSONArray list = map.getJSONArray("data");
						if (list != null && list.size() > 0) {
							for (int i = 0; i < list.size(); i++) {
								JSONObject temp = list.getJSONObject(i);
								String mac = HttpUtil.getValue(temp, "mac");
								String qrticket = HttpUtil.getValue(temp, "qrticket");
								String openid = HttpUtil.getValue(temp, "openid");
								// The QR text is the ticket plus a fragment, e.g. qrticket "T",
								// GroupID "7", mac "M" gives "T#groupid=7&mac=M"; each row redraws
								// the code, so the last row's shows.
								String url=qrticket+"#groupid="+GroupID+"&mac="+mac;
								getQRCode(url);
								// An empty openid triggers an alert and disables the bind-user
								// icon, whatever the earlier bind lookup set.
								if (openid.length() == 0) {
									 AlertUtil.show(DeviceInfoActivity.this, "设备未绑定微信用户.");
									textView_bindUser.setBackgroundResource(R.drawable.dev_bind_dis);
								}
							}
						} else {
							AlertUtil.show(DeviceInfoActivity.this, "设备信息查询暂无数据.");
							// Empty data hides the panel with INVISIBLE, which keeps its layout
							// space, while a non-OK code shows it.
							relativeLayout_QRCode.setVisibility(View.INVISIBLE);
						}
					} else {
						AlertUtil.show(DeviceInfoActivity.this, "设备信息查询失败.");
						relativeLayout_QRCode.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					AlertUtil.show(DeviceInfoActivity.this, "查询异常:100");
				}
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable throwable) {
				AlertUtil.show(DeviceInfoActivity.this, "网络异常:101");
			}
		});
	}

	/**
	 * Looks up every view, wires the click listeners, then seeds the form; listeners referencing
	 * views found further down only run on click, after all lookups are done.
	 */
	private void initView() {
		relativeLayout_QRCode = (RelativeLayout) this.findViewById(R.id.RelativeLayout_QRCode);
		imageView_content = (ImageView) this.findViewById(R.id.ImageView_content);
		// Making the image focusable lets onKeyDown detect focus resting on it and move focus to
		// the back button.
		imageView_content.setFocusable(true);
		textView_back = (TextView) this.findViewById(R.id.TextView_back);
		textView_back.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				DeviceInfoActivity.this.finish();
			}
		});

		button_finish = (Button) this.findViewById(R.id.Button_finish);
		button_finish.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				delServerBindDevice();
			}
		});
		textView_bind = (TextView) this.findViewById(R.id.TextView_bind);
		textView_bindUser = (TextView) this.findViewById(R.id.TextView_bindUser);
		textView_save = (TextView) this.findViewById(R.id.TextView_save);
		textView_save.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// The label doubles as the mode: in the "保存" state a click commits by locking the
				// show-number field and posting updateGroupUser, refused while no user is bound;
				// in the other state it unlocks the field for editing. The comparison is against
				// the literal text, so the layout's initial label must match it.
				if (textView_save.getText().equals("保存")) {
					if (userid.length() == 0) {
						AlertUtil.show(DeviceInfoActivity.this, "该设备未绑定用户.");
					} else {
						textView_save.setText("编辑");
						editText_showNumber.setFocusable(false);
						editText_showNumber.setFocusableInTouchMode(false);
						editText_showNumber.setEnabled(false);
						updateGroupUser();
					}
				} else {
					textView_save.setText("保存");
					editText_showNumber.setEnabled(true);
					editText_showNumber.setFocusable(true);
					editText_showNumber.setFocusableInTouchMode(true);
				}
			}
		});
		editText_showNumber = (EditText) this.findViewById(R.id.EditText_showNumber);
		editText_number = (EditText) this.findViewById(R.id.EditText_number);
		editText_name = (EditText) this.findViewById(R.id.EditText_name);
		editText_h = (EditText) this.findViewById(R.id.EditText_h);
		editText_w = (EditText) this.findViewById(R.id.EditText_w);
		editText_age = (EditText) this.findViewById(R.id.EditText_age);
		editText_phone = (EditText) this.findViewById(R.id.EditText_phone);
		relativeLayout_phone = (RelativeLayout) this.findViewById(R.id.RelativeLayout_phone);

		relativeLayout_sex = (RelativeLayout) this.findViewById(R.id.RelativeLayout_sex);
		textView_man = (TextView) this.findViewById(R.id.TextView_man);
		textView_man_selected = (TextView) this.findViewById(R.id.TextView_man_selected);
		textView_woman = (TextView) this.findViewById(R.id.TextView_woman);
		textView_woman_selected = (TextView) this.findViewById(R.id.TextView_woman_selected);
		editText_sex = (TextView) this.findViewById(R.id.EditText_sex);

		// Picking an option copies that option's own label into the sex field and closes the
		// overlay.
		textView_man.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				editText_sex.setSelected(true);
				editText_sex.setFocusable(true);
				editText_sex.requestFocus();
				editText_sex.findFocus();
				editText_sex.setText(textView_man.getText());
				relativeLayout_sex.setVisibility(View.GONE);
			}
		});
		textView_woman.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				editText_sex.setSelected(true);
				editText_sex.setFocusable(true);
				editText_sex.requestFocus();
				editText_sex.findFocus();
				editText_sex.setText(textView_woman.getText());
				relativeLayout_sex.setVisibility(View.GONE);
			}
		});
		// Opening the overlay highlights the option matching the current sex text; any text not
		// equal to the man label, including an empty one, highlights the woman option.
		editText_sex.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				textView_woman_selected.setVisibility(View.GONE);
				textView_man_selected.setVisibility(View.GONE);
				if (editText_sex.getText().toString().equals(textView_man.getText().toString())) {
					textView_man.setSelected(true);
					textView_man.setFocusable(true);
					textView_man.requestFocus();
					textView_man.findFocus();
					textView_man_selected.setVisibility(View.VISIBLE);
				} else {
					textView_woman.setSelected(true);
					textView_woman.setFocusable(true);
					textView_woman.requestFocus();
					textView_woman.findFocus();
					textView_woman_selected.setVisibility(View.VISIBLE);
				}

				relativeLayout_sex.setVisibility(View.VISIBLE);
			}
		});

		// Tapping the overlay background closes it without changing the selection.
		relativeLayout_sex.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				relativeLayout_sex.setVisibility(View.GONE);
			}
		});
		// Defaults are blank fields with sex "女"; when a user id arrived, the intent values
		// replace them, and a later getUserByDevice reply may overwrite them again.
		editText_showNumber.setText(showNumber);
		editText_number.setText(DeviceNumber);
		editText_name.setText("");
		editText_h.setText("");
		editText_w.setText("");
		editText_age.setText("");
		editText_sex.setText("女");
		if (userid.length() > 0) {
			editText_name.setText(username);
			editText_h.setText(heigth);
			editText_w.setText(wight);
			editText_age.setText(age);
			editText_sex.setText(sex);
		}
	}

	/**
	 * Posts delGroupUser with groupuserID and userid; on success it hides the button, signals the
	 * list screens with message 0 and closes this screen, while a non-OK code keeps it open.
	 */
	private void delServerBindDevice() {
		JSONObject params = new JSONObject();
		params.put("method", "delGroupUser");
		params.put("account", account);
		params.put("ID", groupuserID);
		params.put("UserID", userid);
		params.put("GroupID", GroupID);
		HttpUtil.getinstance();
		HttpUtil.post(params, new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				try {
					JSONObject map = response.body();
					if (LinkedTreeMapUtil.CodeOk(map)) {
						button_finish.setVisibility(View.GONE);
						AlertUtil.show(DeviceInfoActivity.this, "解除成功.");
						// MainActivity.dataHandler is reached statically, so that screen's handler
						// must already be set when an unbind succeeds.
						MainActivity.dataHandler.sendEmptyMessage(0);
						if(activityName!=null&&activityName.equals("GroupInfoActivity")){
							GroupInfoActivity.dataHandler.sendEmptyMessage(0);
						}
						DeviceInfoActivity.this.finish();
					} else {
						AlertUtil.show(DeviceInfoActivity.this, "解除失败.");

					}
				} catch (Exception e) {
					AlertUtil.show(DeviceInfoActivity.this, "查询异常:100");
				}
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable throwable) {
				AlertUtil.show(DeviceInfoActivity.this, "网络异常:101");
			}
		});

	}

	/**
	 * Sends only the show number along with the user and group ids; the rest of the form is not
	 * part of this request.
	 */
	private void updateGroupUser() {
		JSONObject params = new JSONObject();
		params.put("method", "updateGroupUser");
		params.put("account", account);
		params.put("UserID", userid);
		params.put("showNumber", editText_showNumber.getText().toString());
		params.put("GroupID", GroupID);
		HttpUtil.getinstance();
		HttpUtil.post(params, new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				try {
					JSONObject map = response.body();
					if (LinkedTreeMapUtil.CodeOk(map)) {
						JSONObject map2 = map.getJSONObject("data");
						if (HttpUtil.getValue(map2, "ID").length() > 0) {
							// Ids come back as numeric text and go through Float then int, e.g.
							// "12.0" becomes "12"; an empty value leaves the field unchanged.
							groupuserID = "" + Float.valueOf(HttpUtil.getValue(map2, "ID")).intValue();
						}
						if (HttpUtil.getValue(map2, "userid").length() > 0) {
							userid = "" + Float.valueOf(HttpUtil.getValue(map2, "userid")).intValue();
						}
						// After a successful save the phone row is hidden and both icons are shown
						// as bound.
						relativeLayout_phone.setVisibility(View.GONE);
						textView_bindUser.setBackgroundResource(R.drawable.dev_bind);
						textView_bind.setBackgroundResource(R.drawable.dev_bind);
						MainActivity.dataHandler.sendEmptyMessage(0);
						if(activityName!=null&&activityName.equals("GroupInfoActivity")){
							GroupInfoActivity.dataHandler.sendEmptyMessage(0);
						}
						AlertUtil.show(DeviceInfoActivity.this, "保存成功.");
					} else {
						// The failure alert appends the server's "msg" value.
						AlertUtil.show(DeviceInfoActivity.this, "保存失败.code=" + HttpUtil.getValue(map, "msg"));
					}
				} catch (Exception e) {
					AlertUtil.show(DeviceInfoActivity.this, "请求异常:100");
				}
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable throwable) {
				AlertUtil.show(DeviceInfoActivity.this, "网络异常:101");
			}
		});
	}

	/**
	 * Posts the whole form as saveGroupUser with the trimmed phone and the keys "heigth" and
	 * "wight" spelled as the request expects; the reply is handled the same way as in
	 * updateGroupUser.
	 */
	private void saveBindDevice() {
		String tempPhone = editText_phone.getText().toString().trim();

		JSONObject params = new JSONObject();
		params.put("method", "saveGroupUser");
		params.put("account", account);
		params.put("ID", groupuserID);
		params.put("UserID", userid);
		params.put("showNumber", editText_showNumber.getText().toString());
		params.put("DeviceNumber", editText_number.getText().toString());
		params.put("username", editText_name.getText().toString());
		params.put("heigth", editText_h.getText().toString());
		params.put("wight", editText_w.getText().toString());
		params.put("age", editText_age.getText().toString());
		params.put("sex", editText_sex.getText().toString());
		params.put("GroupID", GroupID);
		params.put("phone", tempPhone);
		HttpUtil.getinstance();
		HttpUtil.post(params, new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				try {
					JSONObject map = response.body();
					if (LinkedTreeMapUtil.CodeOk(map)) {
						JSONObject map2 = map.getJSONObject("data");
						if (HttpUtil.getValue(map2, "ID").length() > 0) {
							groupuserID = "" + Float.valueOf(HttpUtil.getValue(map2, "ID")).intValue();
						}
						if (HttpUtil.getValue(map2, "userid").length() > 0) {
							userid = "" + Float.valueOf(HttpUtil.getValue(map2, "userid")).intValue();
						}
						relativeLayout_phone.setVisibility(View.GONE);
						textView_bindUser.setBackgroundResource(R.drawable.dev_bind);
						textView_bind.setBackgroundResource(R.drawable.dev_bind);
						MainActivity.dataHandler.sendEmptyMessage(0);
						if(activityName!=null&&activityName.equals("GroupInfoActivity")){
						GroupInfoActivity.dataHandler.sendEmptyMessage(0);
						}
						AlertUtil.show(DeviceInfoActivity.this, "保存成功.");
					} else {
						AlertUtil.show(DeviceInfoActivity.this, "保存失败.code=" + HttpUtil.getValue(map, "msg"));

					}
				} catch (Exception e) {
					AlertUtil.show(DeviceInfoActivity.this, "请求异常:100");
				}
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable throwable) {
				AlertUtil.show(DeviceInfoActivity.this, "网络异常:101");
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this screen from the list it joined in onCreate.
		ListActivityUtil.DelActivity(this);
	}

	/**
	 * Swaps the highlighted option: if the man mark is visible it switches to woman, otherwise to
	 * man, and writes that option's label into the sex field, so with two options both up and down
	 * act as a toggle.
	 */
	private void setSelectSex() {
		if (textView_man_selected.getVisibility() == View.VISIBLE) {
			textView_woman.setSelected(true);
			textView_woman.setFocusable(true);
			textView_woman.requestFocus();
			textView_woman.findFocus();
			textView_woman_selected.setVisibility(View.VISIBLE);
			textView_man_selected.setVisibility(View.GONE);
			editText_sex.setText(textView_woman.getText());
		} else {
			textView_man.setSelected(true);
			textView_man.setFocusable(true);
			textView_man.requestFocus();
			textView_man.findFocus();
			textView_woman_selected.setVisibility(View.GONE);
			textView_man_selected.setVisibility(View.VISIBLE);
			editText_sex.setText(textView_man.getText());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			if (relativeLayout_sex.getVisibility() == View.VISIBLE) {
				setSelectSex();
				return result;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (relativeLayout_sex.getVisibility() == View.VISIBLE) {
				setSelectSex();
				return result;
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			if (relativeLayout_sex.getVisibility() == View.VISIBLE) {
				relativeLayout_sex.setVisibility(View.GONE);
				editText_sex.setFocusable(true);
				editText_sex.requestFocus();
				editText_sex.findFocus();
				editText_sex.setSelected(true);
				return result;
			}
			break;
		default:
			break;
		}

		// Focus resting on the image is moved to the back button before default handling, so the
		// next select press lands on a control.
		if (imageView_content != null && imageView_content.isFocused()) {
			textView_back.setFocusable(true);
			textView_back.requestFocus();
			textView_back.findFocus();
		}

		// Every other case, including back with the overlay closed, gets the framework's default
		// handling, which for back finishes the screen.
		result = super.onKeyDown(keyCode, event);
		return result;
	}
}
