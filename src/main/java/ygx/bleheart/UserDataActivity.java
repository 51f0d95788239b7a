/*
 * Shows one device's heart-rate readings from the local database, either today's rows or every row
 * since a recorded start time. loadData turns each reading into a chart point, picks a color for
 * the point's heart zone, and counts readings per zone in mapBar. getPieChartData turns those
 * counts into zone-share slices in BarValues. laodReport reads BarValues and the points to write
 * the duration, calorie and heart-rate summary, and initLineChart draws the points. The handler
 * repeats this same order every three seconds until onDestroy removes its pending message.
 */
package ygx.bleheart;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import ygx.bleheart.bean.HeartBean;
import ygx.bleheart.utils.DateUtil;
import ygx.bleheart.utils.HttpUtil;
import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.MySqlUtil;
import ygx.bleheart.utils.NoDoubleClickListener;
import ygx.bleheart.utils.Serverini;

public class UserDataActivity extends Activity {

	ImageView imageView_content;
	TextView textView_back;
	TextView textView_user;
	TextView textView_number;
	TextView textView_lable_content;
	LineChartView lineChartView_chart;
	PieChartView pieChartView;
	MySqlUtil mysql;
	String DeviceNumber="";
	String age="";
	String wight="";
	String sex="";
	String heigth="";
	String username="";
	String showNumber="";
	String recordTime="";
	String userid="";
	String GroupID="";
	/**
	 * Maps a zone type, written as a string "0" to "5", to the number of readings in that zone.
	 * loadData replaces it on each reload.
	 */
	Map<String, Integer> mapBar = new HashMap<String, Integer>();
	/**
	 * Each message reloads the rows and redraws everything, then posts itself again after 3000 ms,
	 * so the refresh keeps looping. The call order matters: getPieChartData needs the fresh mapBar
	 * and point count, and laodReport reads the BarValues it builds.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			loadData();
			getPieChartData();
			laodReport();
			initLineChart();
			handler.sendEmptyMessageDelayed(0, 3000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userdata);
		ListActivityUtil.AddActivity(this);
		mysql = new MySqlUtil(this);
		// Later code calls length() or equals on recordTime, userid, age, wight, sex and heigth,
		// so those extras are expected to be supplied.
		DeviceNumber=getIntent().getStringExtra("DeviceNumber");
		age=getIntent().getStringExtra("age");
		wight=getIntent().getStringExtra("wight");
		sex=getIntent().getStringExtra("sex");
		heigth=getIntent().getStringExtra("heigth");
		username=getIntent().getStringExtra("username");
		showNumber=getIntent().getStringExtra("showNumber");
		recordTime=getIntent().getStringExtra("recordTime");
		userid=getIntent().getStringExtra("userid");
		GroupID=getIntent().getStringExtra("GroupID");
		// The data must be loaded before initView, which draws both charts from these lists. The
		// first timed refresh comes 3 seconds after the first draw.
		loadData();
		initView();
		timerData();
	}
	
	private void timerData(){
		handler.sendEmptyMessageDelayed(0, 3000);
	}

	/**
	 * Replaces every list and the map instead of clearing them, so a timed reload never appends to
	 * the previous run. The row counter i is both the point's x value and the index of its axis
	 * label.
	 */
	private void loadData() {
		mPointValues = new ArrayList<PointValue>();
		mAxisXValues = new ArrayList<AxisValue>();
		mPointColors= new ArrayList<Integer>();
		mapBar = new HashMap<String, Integer>();
		// By default selects rows whose ModifyTime falls on the date from DateUtil. When
		// recordTime is set, the query is swapped for all rows at or after that moment.
		String sql="select  DataValue , ModifyTime from  DeviceData where DeviceNumber=?  and date(ModifyTime) = date(?)";
		String[] obj={ DeviceNumber, DateUtil.getStringDateShort()};
		if(recordTime.length()>0){//只显示在记录时间之后的数据
			sql="select  DataValue , ModifyTime from  DeviceData where DeviceNumber=?  and datetime(ModifyTime) >=datetime(?)";
			obj=new String[]{ DeviceNumber, recordTime};
		}
		Cursor cursor=mysql.query(sql, obj);
		if(cursor!=null){
			int i=0;
			while(cursor.moveToNext()) {
				String DataValue = cursor.getString(cursor.getColumnIndex("DataValue"));
				String ModifyTime = cursor.getString(cursor.getColumnIndex("ModifyTime"));
				// Characters 11 to 15 of the stored time become the axis label. In a yyyy-MM-dd
				// HH:mm:ss value that is HH:mm.
				mAxisXValues.add(new AxisValue(i).setLabel(ModifyTime.substring(11, 16)));
				mPointValues.add(new PointValue(i, Float.parseFloat(DataValue)));
				// Serverini classifies the reading against the profile's age, sex and weight. Its
				// heart type picks both the point color and the counter to increase.
				HeartBean heartMax = Serverini.getHeartMax(age, sex, wight, DataValue);
				int color = ContextCompat.getColor(this, R.color.color_0);
				switch (heartMax.getHeartType()) {
					case 0:
						color = ContextCompat.getColor(this, R.color.color_0);
						// An empty string form means no count yet, so counting starts from "0".
						// The first zone-0 reading stores 1, and the next one reads "1" and stores
						// 2.
						String value = HttpUtil.getValue(mapBar, "0").toString().length() > 0 ? HttpUtil.getValue(mapBar, "0").toString() : "0";
						mapBar.put("0", Integer.parseInt(value) + 1);
						break;
					case 1:
						color = ContextCompat.getColor(this, R.color.color_1);
						value = HttpUtil.getValue(mapBar, "1").toString().length() > 0 ? HttpUtil.getValue(mapBar, "1").toString() : "0";
						mapBar.put("1", Integer.parseInt(value) + 1);
						break;
					case 2:
						color = ContextCompat.getColor(this, R.color.color_2);
						value = HttpUtil.getValue(mapBar, "2").toString().length() > 0 ? HttpUtil.getValue(mapBar, "2").toString() : "0";
						mapBar.put("2", Integer.parseInt(value) + 1);
						break;
					case 3:
						color = ContextCompat.getColor(this, R.color.color_3);
						value = HttpUtil.getValue(mapBar, "3").toString().length() > 0 ? HttpUtil.getValue(mapBar, "3").toString() : "0";
						mapBar.put("3", Integer.parseInt(value) + 1);
						break;
					case 4:
						color = ContextCompat.getColor(this, R.color.color_4);
						value = HttpUtil.getValue(mapBar, "4").toString().length() > 0 ? HttpUtil.getValue(mapBar, "4").toString() : "0";
						mapBar.put("4", Integer.parseInt(value) + 1);
						break;
					case 5:
						color = ContextCompat.getColor(this, R.color.color_5);
						value = HttpUtil.getValue(mapBar, "5").toString().length() > 0 ? HttpUtil.getValue(mapBar, "5").toString() : "0";
						mapBar.put("5", Integer.parseInt(value) + 1);
						break;
				}
				// Colors stay parallel to mPointValues, one per point in the same order, so the
				// line can color each segment by zone.
				mPointColors.add(color);
				i++;
			}
			cursor.close();
		}
	}

	private void initView() {
		imageView_content=(ImageView) findViewById(R.id.ImageView_content);
		imageView_content.setFocusable(true);
		textView_lable_content=(TextView) findViewById(R.id.TextView_lable_content);
		textView_user=(TextView) findViewById(R.id.TextView_user);
		textView_number=(TextView) findViewById(R.id.TextView_number);
		textView_user.setText(username);
		textView_number.setText(showNumber);
		textView_number.setVisibility(View.GONE);
		// The device number stays hidden unless userid is empty.
		if(userid.length()==0)textView_number.setVisibility(View.VISIBLE);
		textView_back=(TextView) findViewById(R.id.TextView_back);
		// Both click handlers go through NoDoubleClickListener, so only onNoDoubleClick is
		// implemented.
		textView_back.setOnClickListener(new NoDoubleClickListener() {
			public void onNoDoubleClick(View v) {
				finish();
			}
		});
		RelativeLayout relativeLayout_user=(RelativeLayout)findViewById(R.id.RelativeLayout_user);
		relativeLayout_user.setOnClickListener(new NoDoubleClickListener() {
			public void onNoDoubleClick(View v) {
				showDeviceInfo();
			}
		});
		pieChartView = (PieChartView) findViewById(R.id.PieChartView_chart);
		getPieChartData();
		laodReport();
		lineChartView_chart=(LineChartView) findViewById(R.id.LineChartView_chart);
		initLineChart();
	}
	
	private void laodReport(){
		SliceValue sliceValue0 = findBarValue(0);
		String title0="";
		if(sliceValue0!=null)  title0=String.valueOf(sliceValue0.getLabelAsChars());;
		SliceValue sliceValue1 = findBarValue(1);
		String title1="";
		if(sliceValue1!=null)  title1=String.valueOf(sliceValue1.getLabelAsChars());;
		SliceValue sliceValue2 = findBarValue(2);
		String title2="";
		if(sliceValue2!=null)  title2=String.valueOf(sliceValue2.getLabelAsChars());;
		SliceValue sliceValue3 = findBarValue(3);
		String title3="";
		if(sliceValue3!=null)  title3=String.valueOf(sliceValue3.getLabelAsChars());;
		SliceValue sliceValue4 = findBarValue(4);
		String title4="";
		if(sliceValue4!=null)  title4=String.valueOf(sliceValue4.getLabelAsChars());;
		SliceValue sliceValue5 = findBarValue(5);
		String title5="";
		if(sliceValue5!=null)  title5=String.valueOf(sliceValue5.getLabelAsChars());;
		// A null map means no readings were loaded, and the else branch then shows the prompt to
		// start exercising.
		Map mapTotal=getTotalTimeAndCalor();
		String label="";
		String msg="今天";
		// The wording switches from "today" to "this session" under the same rule that loadData
		// uses to pick its query.
		if(recordTime.length()>0) msg="本次";//只显示在记录时间之后的数据
		if(mapTotal!=null){
			label+="<small><strong>主人您"+msg+"运动时长:" + mapTotal.get("TotalTime")+ "分钟</strong><br>";
			label+="消耗卡路里:" + mapTotal.get("TotalCalor") + "千卡<br>";
			label+="最大心率:" + mapTotal.get("MaxHeart")+ "次/分钟";
			label+="平均:" + mapTotal.get("AvgHeart")+ "次/分钟<br>";
			// MaxCalorIndx holds the id of the zone with the largest share. It stays "-1" when no
			// slice has a positive share, and then the main-zone phrase is left out.
			if (!mapTotal.get("MaxCalorIndx").equals("-1")) {
				int tempIndex = Integer.parseInt(mapTotal.get("MaxCalorIndx").toString());
				msg = "";
				switch (tempIndex) {
					case 0:
						msg = "正常作息:";
						break;
					case 1:
						msg = "热身放松:";
						break;
					case 2:
						msg = "燃脂耐力:";
						break;
					case 3:
						msg = "健身减肥:";
						break;
					case 4:
						msg = "健身增肌:";
						break;
					case 5:
						msg = "身体极限:";
						break;
				}
				label+="主要以[";
				label += msg + "]";
				label+="为主,";
			}
			label+="希望您继续保持.</small>";
		}else{
			label+="主人您"+msg+"还没运动喔,赶紧动起来吧.";
		}
		textView_lable_content.setText(Html.fromHtml(label));
	}

	/**
	 * Forwards the same profile extras this activity received, so the device-info screen opens for
	 * the same device and user.
	 */
	private void showDeviceInfo() {
		Intent intent = new Intent();
		intent.setClass(UserDataActivity.this, DeviceInfoActivity.class);
		intent.putExtra("DeviceNumber",DeviceNumber);
		intent.putExtra("age", age);
		intent.putExtra("wight",wight);
		intent.putExtra("sex", sex);
		intent.putExtra("heigth", heigth);
		intent.putExtra("userid",userid);
		intent.putExtra("username",username);
		intent.putExtra("showNumber",showNumber);
		intent.putExtra("GroupID",GroupID);
		startActivity(intent);
	}
	
	/**
	 * Empty profile fields get defaults of 18 years, 50 kg, male and 160 cm. The defaults are
	 * written back into the fields, so later refreshes and showDeviceInfo see them too. Returns
	 * null when there are no readings. Otherwise every value in the map is a string.
	 */
	private Map getTotalTimeAndCalor() {
		age=age.equals("")?"18":age;
		wight=wight.equals("")?"50":wight;
		sex=sex.equals("")?"男":sex;
		heigth=heigth.equals("")?"160":heigth;
		Map temp = new HashMap();
		if (mPointValues == null || mPointValues.size() == 0)
			temp = null;
		else {
			// HeartCalorTimes is used as seconds per reading, so the minutes are count ×
			// HeartCalorTimes / 60. The float is kept for the zone minutes, and only the stored
			// TotalTime is truncated.
			Float min = (float) mPointValues.size() * Serverini.HeartCalorTimes / 60f;
			temp.put("TotalTime", "" + min.intValue());
			float MaxHeart = 0.0f;
			double vgeHeart=0.0d;
			for (int i = 0; i < mPointValues.size(); i++) {
				if (mPointValues.get(i).getY() > MaxHeart) {
					MaxHeart = mPointValues.get(i).getY();
				}
				vgeHeart+=mPointValues.get(i).getY();
			}
			// The division is safe here because this branch runs only when mPointValues is
			// non-empty.
			vgeHeart=vgeHeart / mPointValues.size();
			temp.put("MaxHeart", "" + (int) MaxHeart);
			temp.put("AvgHeart", "" + (int) vgeHeart);
			//正常作息: 按基础代谢(BMR) x 1.1 折算到该状态的时长(小时)
			double calor_0=0;
			if(mapBar.containsKey("0")) {
				// Zone-0 calories are per-hour basal energy times the hours spent at rest. For a
				// male of 50 kg, 160 cm and 18 years, the first formula gives 66 + 687.5 + 800 −
				// 121.68 = 1431.82. Multiplied by 1.1 and divided by 24, that is about 65.6 kcal
				// per hour.
				double hours_0 = Float.parseFloat(mapBar.get("0").toString()) * Serverini.HeartCalorTimes / 3600f;
				if (sex.equals("男"))
					calor_0 = 66 + 13.75 * Float.parseFloat(wight) +  5 * Float.parseFloat(heigth) - 6.76 * Float.parseFloat(age);
				else
					calor_0 = 665 + 9.56 * Float.parseFloat(wight) + 1.85 * Float.parseFloat(heigth) - 4.68 * Float.parseFloat(age);

				calor_0 = ((calor_0 * 1.1)/24) * hours_0;
			}
			//其它状态: 体重 x 该状态分钟数 x 系数
			double calor_1=0;
			double calor_2=0;
			double calor_3=0;
			double calor_4=0;
			double calor_5=0;
			int index_1=-1;
			int index_2=-1;
			int index_3=-1;
			int index_4=-1;
			int index_5=-1;
			double MaxCalor=0.0d;
			int MaxCalorIndx=-1;
			// Finds the zone id with the largest share, keeping the first one on ties because of
			// the strict comparison. It also remembers where zones 1 to 5 sit in BarValues. Zone 0
			// is handled above from mapBar, so it is not indexed here.
			for(int i=0;i<BarValues.size();i++){
				if(BarValues.get(i).getValue()>MaxCalor){
					MaxCalor=BarValues.get(i).getValue();
					MaxCalorIndx=BarValues.get(i).getId();
				}
				switch (BarValues.get(i).getId()){
					case 1:
						index_1=i;
						break;
					case 2:
						index_2=i;
						break;
					case 3:
						index_3=i;
						break;
					case 4:
						index_4=i;
						break;
					case 5:
						index_5=i;
						break;
				}
			}
			if(index_1!=-1){
				// A slice value is a fraction of all readings, so multiplying by total minutes
				// gives the minutes spent in that zone. With a 0.25 share of 10 minutes at 50 kg,
				// that is 2.5 × 50 × 0.1355 ≈ 16.9 kcal.
				double mins=BarValues.get(index_1).getValue()*min;
				calor_1=Float.parseFloat(wight)*mins*0.1355;
			}
			if(index_2!=-1){
				double mins=BarValues.get(index_2).getValue()*min;
				calor_2=Float.parseFloat(wight)*mins*0.1797;
			}
			if(index_3!=-1){
				double mins=BarValues.get(index_3).getValue()*min;
				calor_3=Float.parseFloat(wight)*mins*0.1797;
			}
			if(index_4!=-1){
				double mins=BarValues.get(index_4).getValue()*min;
				calor_4=Float.parseFloat(wight)*mins*0.1875;
			}
			if(index_5!=-1){
				double mins=BarValues.get(index_5).getValue()*min;
				calor_5=Float.parseFloat(wight)*mins*0.1875;
			}

			double TotalCalor= calor_0+calor_1+calor_2+calor_3+calor_4+calor_5;

			// The total is truncated to whole kilocalories only when stored.
			temp.put("TotalCalor","" + (int) TotalCalor);
			temp.put("MaxCalorIndx", MaxCalorIndx + "");
		}
		return temp;
	}

	/**
	 * Returns the slice whose id equals the zone number, or null when that zone had no readings,
	 * since slices exist only for positive shares.
	 */
	private SliceValue findBarValue(int id){
		SliceValue temp = null;
		if (BarValues != null && BarValues.size() > 0) {
			for (int i = 0; i < BarValues.size(); i++) {
				if (BarValues.get(i).getId() == id) {
					temp = BarValues.get(i);
				}
			}
		}
		return temp;
	}

	/**
	 * Holds one slice per zone with a positive share. Each slice's id is the zone number and its
	 * value is a fraction between 0 and 1.
	 */
	List<SliceValue> BarValues = new ArrayList<SliceValue>();
	private void getPieChartData() {
		int numValues = 6;
		BarValues = new ArrayList<SliceValue>();
		int tempP = 0;
		for (int i = 0; i < numValues; ++i) {
			int color = ContextCompat.getColor(this, R.color.color_0);
			switch (i){
				case 0:
					color = ContextCompat.getColor(this, R.color.color_0);
					break;
				case 1:
					color = ContextCompat.getColor(this, R.color.color_1);
					break;
				case 2:
					color = ContextCompat.getColor(this, R.color.color_2);
					break;
				case 3:
					color = ContextCompat.getColor(this, R.color.color_3);
					break;
				case 4:
					color = ContextCompat.getColor(this, R.color.color_4);
					break;
				case 5:
					color = ContextCompat.getColor(this, R.color.color_5);
					break;
			}
			// The share is the zone count divided by the number of points. With no points, 0/0
			// gives NaN in float arithmetic, which fails the > 0 test, so no slice is added.
			float value = Float.parseFloat(HttpUtil.getValue(mapBar, i + "").toString().length() > 0 ? HttpUtil.getValue(mapBar, i + "").toString() : "0")/mPointValues.size();
			if(value>0) {
				SliceValue sliceValue = new SliceValue(i, value, color);
				// tempP adds up the truncated whole percentages shown in the labels. Three equal
				// zones give 33 + 33 + 33 = 99.
				tempP += (int) (value * 100);
				sliceValue.setLabel((int) (value * 100)+"%");
				BarValues.add(sliceValue);
			}
		}
		// The missing percent is added to the first slice in the list, which is the lowest zone
		// present and not necessarily the largest. In the three-way case it becomes 0.3433 and is
		// labeled 34%, so the labels total 100.
		if(tempP!=100&&BarValues.size()>0){
			SliceValue sliceValue=BarValues.get(0);
			sliceValue.setValue(sliceValue.getValue()+(100-tempP)/100f);
			sliceValue.setLabel((int) (sliceValue.getValue() * 100)+"%");
			BarValues.set(0, sliceValue);
		}
		pieChartData = new PieChartData(BarValues);
		pieChartData.setHasLabels(hasLabels);
		pieChartData.setHasLabelsOnlyForSelected(hasLabelForSelected);
		pieChartData.setHasLabelsOutside(hasLabelsOutside);
		pieChartData.setHasCenterCircle(hasCenterCircle);
		pieChartData.setValueLabelBackgroundEnabled(false);
		if (isExploded) {
			pieChartData.setSlicesSpacing(24);
		}
		pieChartView.setPieChartData(pieChartData);
	}
	/**
	 * Display flags for the pie chart. getPieChartData reads them when it builds pieChartData.
	 */
	private PieChartData pieChartData;
	private boolean hasLabels = true;
	private boolean hasLabelsOutside = false;
	private boolean hasCenterCircle = true;
	private boolean isExploded = false;
	private boolean hasLabelForSelected = false;

	/**
	 * These three lists run in parallel by index: a reading's value, its HH:mm label and its zone
	 * color.
	 */
	private List<PointValue> mPointValues = new ArrayList<PointValue>();
	private List<AxisValue> mAxisXValues = new ArrayList<AxisValue>();
	private List<Integer> mPointColors= new ArrayList<Integer>();

	private void initLineChart(){
		// The line is drawn as plain straight segments with no markers or value labels. Its
		// per-segment colors come from mPointColors.
		Line line = new Line(mPointValues).setColor(Color.parseColor("#FFCD41")).setStrokeWidth(1);
		List<Line> lines = new ArrayList<Line>();
		line.setPointRadius(0);
		line.setShape(ValueShape.CIRCLE);
		line.setCubic(false);
		line.setFilled(false);
		line.setHasLabels(false);
		line.setHasLines(true);
		line.setHasPoints(false);
		line.setColorValues(mPointColors);
		lines.add(line);
		LineChartData data = new LineChartData();
		data.setValueLabelBackgroundEnabled(false);
		data.setLines(lines);
		Axis axisX = new Axis();
		axisX.setHasTiltedLabels(true);
		axisX.setTextColor(Color.WHITE);
		axisX.setTextSize(8);
		axisX.setValues(mAxisXValues);
		axisX.setHasLines(false);
		axisX.setInside(false);
		data.setAxisXBottom(axisX);
		Axis axisY = new Axis().setHasLines(true);
		axisY.setName("");
		axisY.setTextSize(8);
		ArrayList<AxisValue> axisValuesY = new ArrayList<AxisValue>();
		// Thirteen fixed Y-axis ticks from 0 to 240 in steps of 20.
		for(int j=0;j<13;j++){
			axisValuesY.add(new AxisValue(j).setValue(j*20));
		}
		axisY.setValues(axisValuesY);
		data.setAxisYLeft(axisY);
		data.setValueLabelTextSize(8);
		lineChartView_chart.setLineChartData(data);
		lineChartView_chart.setVisibility(View.VISIBLE);
		// The visible heart-rate range is fixed to 30–250. With fewer than 60 readings, the x
		// range is widened to 0–60 so a short series starts at the left instead of stretching
		// across the chart. From 60 readings on, the chart's own data extent is used. The current
		// view is set to this whole range and zoom is turned off, so nothing can scroll it.
		Viewport v2 = new Viewport(lineChartView_chart.getMaximumViewport());
			v2.top = 250f;
			v2.bottom = 30f;
		if (mAxisXValues.size() < 60) {
			v2.left = 0f;
			v2.right = 60f;
		}
		lineChartView_chart.setMaximumViewport(v2);
		Viewport v = new Viewport(lineChartView_chart.getMaximumViewport());
		lineChartView_chart.setCurrentViewport(v);
		lineChartView_chart.setZoomEnabled(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing message 0 ends the self-reposting refresh loop. Without this, the handler would
		// keep querying and redrawing after the activity is gone.
		handler.removeMessages(0);
		ListActivityUtil.DelActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the focusable image view holds focus on a key press, focus moves to the back text
		// view before the default key handling runs.
		if (imageView_content != null) {
			if (imageView_content.isFocused()) {
				textView_back.setFocusable(true);
				textView_back.requestFocus();
				textView_back.findFocus();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
