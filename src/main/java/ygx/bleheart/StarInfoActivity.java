/*
 * Shows a ranking for one group of locally stored UserData records. loadSelectUUID reads one row
 * per SysNumber for the logged-in account into the group list and picks the group named by the
 * selectID extra, or else the newest one. getUserData then loads that group's records, sorts them
 * and fills the top three name and avatar slots. Picking a row in the group panel, which the group
 * label toggles, reloads the ranking for that SysNumber. selectID, the two bean lists and their
 * adapters are shared state created in initView, so initView must run before any loading; Back
 * first closes an open group panel before leaving.
 */
package ygx.bleheart;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ygx.bleheart.adapter.StarInfoViewAdapter;
import ygx.bleheart.adapter.UserDataGroupItemViewAdapter;
import ygx.bleheart.bean.GroupBean;
import ygx.bleheart.bean.UserDataBean;
import ygx.bleheart.ui.CircleImageView;
import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.MySqlUtil;
import ygx.bleheart.utils.NoDoubleClickListener;
import ygx.bleheart.utils.Serverini;

/**
 * 排行
 */
public class StarInfoActivity extends Activity {
    /**
     * 数据库操作类
     */
    MySqlUtil mysql;
    /**
     * 用户账号
     */
    String account="";
    TextView imageView_noData;
    TextView textView_lev1;
    TextView textView_lev2;
    TextView  textView_lev3;
    TextView textView_group;
    TextView textView_back;
    ImageView imageView_content;
    ListView listView_right;
    ListView listView_group;
    RelativeLayout relativeLayout_group;
    /**
     * 对头像的包裹图片
     */
    CircleImageView imageView_lev1;
    CircleImageView imageView_lev2;
    CircleImageView imageView_lev3;
    StarInfoViewAdapter userDataItemViewAdapter;
    UserDataGroupItemViewAdapter groupItemViewAdapter;
    List<UserDataBean> listUserDataBean;
    /**
     * Both lists are created once in initView and afterwards only cleared and refilled, never
     * replaced.
     */
    List<GroupBean> listGroupBean;

    /**
     * 选择的SysNumber
     */
    String  selectID = "";
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starinfo);
        ListActivityUtil.AddActivity(this);
        mysql=new MySqlUtil(this);
        account= Serverini.getAccount(this);
        initView();
        // Read before loadSelectUUID, because an empty value there means the first, newest group
        // is chosen.
        selectID=getIntent().getStringExtra("selectID");
        loadSelectUUID();
        if(selectID.length()>0){

        }
    }

    /**
     * 加载分组列表
     */
    private void loadSelectUUID(){
        // Cleared even when no account is set, so an empty account leaves the group list empty and
        // no ranking loaded.
        listGroupBean.clear();

        if(account.length()==0){
            return;
        }
        String[] values={account};
        // The derived table t counts rows with UpStatus=0 per SysNumber, and the left join with
        // ifnull gives 0 for groups without such rows. Grouping by u.SysNumber leaves one row per
        // group, with the newest DataTime first. For a group of three rows where two have UpStatus
        // 0, count is 2.
        String sql="select  u.*,ifnull(t.count,0) as count from UserData u left join (select count(ID) as count ,SysNumber from UserData  where  UpStatus=0  group by   SysNumber)  t on u.SysNumber=t.SysNumber   where Account=? group by u.SysNumber order by u.DataTime desc ";
        Cursor cursor=mysql.query(sql,values);
        // A null cursor leaves the group list empty and the ranking untouched.
        if(cursor==null){
            return;
        }else{
            while (cursor.moveToNext()) {
                String SysNumber=cursor.getString(cursor.getColumnIndex("SysNumber"));
                String GroupName=cursor.getString(cursor.getColumnIndex("GroupName"));
                String DataTime=cursor.getString(cursor.getColumnIndex("DataTime"));
                String count=cursor.getString(cursor.getColumnIndex("count"));
                GroupBean temp=new GroupBean();
                temp.setId(SysNumber);
                temp.setNumber(GroupName);
                // Keeps characters 5 to 15 of DataTime for the label; a value shorter than 16
                // characters would throw here.
                temp.setTime(DataTime.substring(5,16));
                temp.setValue(count);
                listGroupBean.add(temp);
            }
            cursor.close();
            // With no selectID passed, the first row, which is the newest group by the query
            // order, becomes the selection.
            if(listGroupBean.size()>0&&selectID.equals("")){
                //取第一个UUID
                selectID=listGroupBean.get(0).getId();
            }
            if(listGroupBean.size()>0&&selectID.length()>0){
                groupItemViewAdapter.setSelectIndex(selectID);
                // The label defaults to the first group's time, then takes the time of the group
                // whose id equals selectID. If none matches, the label keeps the first group's
                // time while data is still loaded for selectID.
                String DataTime=listGroupBean.get(0).getTime();
                for(GroupBean bean:listGroupBean){
                    if(bean.getId().equals(selectID)){
                        DataTime=bean.getTime();
                    }
                }
                textView_group.setText(DataTime);
                getUserData(selectID);
            }
        }
    }

    /**
     * 初始化View
     */
    private void initView(){
        imageView_noData=(TextView)findViewById(R.id.ImageView_noData);
        imageView_content=(ImageView)findViewById(R.id.ImageView_content);
        imageView_content.setFocusable(true);
        imageView_content.requestFocus();
        imageView_content.findFocus();
        imageView_content.setSelected(true);
        /**
         * 图片对象ID
         */
        imageView_lev1=(CircleImageView)findViewById(R.id.ImageView_lev1);
        imageView_lev2=(CircleImageView)findViewById(R.id.ImageView_lev2);
        imageView_lev3=(CircleImageView)findViewById(R.id.ImageView_lev3);
        textView_group=(TextView)findViewById(R.id.TextView_group);
        // Toggles the group panel, moving focus to the list when it opens and back to the label
        // when it closes. relativeLayout_group is looked up a few lines below, which works because
        // the listener only runs after initView has finished.
        textView_group.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if(relativeLayout_group.getVisibility()==View.VISIBLE){
                    relativeLayout_group.setVisibility(View.GONE);
                    textView_group.findFocus();
                    textView_group.requestFocus();
                }else{
                    relativeLayout_group.setVisibility(View.VISIBLE);
                    listView_group.findFocus();
                    listView_group.requestFocus();
                }
            }
        });
        relativeLayout_group=(RelativeLayout)findViewById(R.id.RelativeLayout_group);
        textView_lev1=(TextView)findViewById(R.id.TextView_lev1);
        textView_lev2=(TextView)findViewById(R.id.TextView_lev2);
        textView_lev3=(TextView)findViewById(R.id.TextView_lev3);
        textView_back=(TextView)findViewById(R.id.TextView_back);
        textView_back.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                finish();
            }
        });
        listView_right=(ListView)findViewById(R.id.ListView_right);
        listView_right.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            }
        });
        // Adapters are attached to empty lists here; getUserData and loadSelectUUID later fill
        // these same lists.
        userDataItemViewAdapter=new StarInfoViewAdapter(this);
        listUserDataBean=new ArrayList<>();
        userDataItemViewAdapter.setList(listUserDataBean);
        listView_right.setAdapter(userDataItemViewAdapter);
        listView_group=(ListView)findViewById(R.id.ListView_group);
        groupItemViewAdapter=new UserDataGroupItemViewAdapter(this);
        listGroupBean=new ArrayList<>();
        groupItemViewAdapter.setList(listGroupBean);
        listView_group.setAdapter(groupItemViewAdapter);
        listView_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Choosing a group hides the panel, records the group as the selection, updates
                // the label and reloads the ranking, then returns focus to the label.
                relativeLayout_group.setVisibility(View.GONE);
                GroupBean bean=listGroupBean.get(index);
                selectID=bean.getId();
                groupItemViewAdapter.setSelectIndex(selectID);
                String  DataTime=bean.getTime();
                textView_group.setText(DataTime);
                getUserData(selectID);
                textView_group.requestFocus();
                textView_group.findFocus();
            }
        });
    }

    private void getUserData(String number){
        // Clearing first means a missing account or a null cursor shows an empty ranking after
        // notifyDataSetChanged.
        listUserDataBean.clear();
        if(account.length()==0){
            userDataItemViewAdapter.notifyDataSetChanged();
        }else{
            String[] values=new String[2];
            values[0]=account;
            values[1]=number;
            // Joins each record with its user's image by UserID, limited to this account and
            // SysNumber and ordered by ShowNumber. The left join keeps records with no matching
            // user, giving them a null UserImage.
            String sql="select  a.*,b.UserImage from UserData  a left join User b on a.UserID=b.UserID where a.Account=?  and a.SysNumber=? order by a.ShowNumber";
            Cursor cursor=mysql.query(sql,values);
            if(cursor==null){
                userDataItemViewAdapter.notifyDataSetChanged();
            }else{
                // The total row count is taken before iterating and stored on every bean as
                // DataCount; with four rows, each bean gets 4.
                String countID=cursor.getCount()+"";
                while (cursor.moveToNext()) {
                    UserDataBean user=new UserDataBean();
                    String ID=cursor.getString(cursor.getColumnIndex("ID"));
                    String UserID=cursor.getString(cursor.getColumnIndex("UserID"));
                    String Account=cursor.getString(cursor.getColumnIndex("Account"));
                    String DeviceData=cursor.getString(cursor.getColumnIndex("DeviceData"));
                    String SysNumber=cursor.getString(cursor.getColumnIndex("SysNumber"));
                    String StartTime=cursor.getString(cursor.getColumnIndex("StartTime"));
                    String RecordTime=cursor.getString(cursor.getColumnIndex("RecordTime"));
                    String SportTime=cursor.getString(cursor.getColumnIndex("SportTime"));
                    String Calorie=cursor.getString(cursor.getColumnIndex("Calorie"));
                    String MaxHeart=cursor.getString(cursor.getColumnIndex("MaxHeart"));
                    String AvgHeart=cursor.getString(cursor.getColumnIndex("AvgHeart"));
                    String Model=cursor.getString(cursor.getColumnIndex("Model"));
                    String UpStatus=cursor.getString(cursor.getColumnIndex("UpStatus"));
                    String GroupID=cursor.getString(cursor.getColumnIndex("GroupID"));
                    String GroupName=cursor.getString(cursor.getColumnIndex("GroupName"));
                    String UserName=cursor.getString(cursor.getColumnIndex("UserName"));
                    String ShowNumber=cursor.getString(cursor.getColumnIndex("ShowNumber"));
                    String DataTime=cursor.getString(cursor.getColumnIndex("DataTime"));
                    String UserImage=cursor.getString(cursor.getColumnIndex("UserImage"));
                    user.setUserID(UserID);
                    user.setAccount(Account);
                    user.setDeviceData(DeviceData);
                    user.setSysNumber(SysNumber);
                    user.setStartTime(StartTime);
                    user.setRecordTime(RecordTime);
                    user.setSportTime(SportTime);
                    user.setCalorie(Calorie);
                    user.setMaxHeart(MaxHeart);
                    user.setAvgHeart(AvgHeart);
                    user.setGroupID(GroupID);
                    user.setGroupName(GroupName);
                    user.setUserName(UserName);
                    user.setShowNumber(ShowNumber);
                    user.setDataTime(DataTime);
                    user.setUpStatus(UpStatus);
                    user.setModel(Model);
                    user.setDataCount(countID);
                    user.setUserImage(UserImage);
                    user.setStarCalor(true);
                    if(Integer.valueOf(countID)>0) {
                        listUserDataBean.add(user);
                    }
                }
                cursor.close();
                // The final order comes from UserDataBean's natural ordering rather than the SQL
                // order by, and positions 0, 1 and 2 then fill the three podium slots.
                Collections.sort(listUserDataBean);
                userDataItemViewAdapter.notifyDataSetChanged();
                imageView_noData.setVisibility(View.GONE);
                // Names are reset to --- so that slots beyond the number of records show dashes
                // rather than an earlier group's names.
                textView_lev1.setText("---");
                textView_lev2.setText("---");
                textView_lev3.setText("---");
                if(listUserDataBean.size()==0){
                }else if(listUserDataBean.size()>=1){
                        textView_lev1.setText(listUserDataBean.get(0).getUserName());
                        // Picasso loads the avatar from UserImage into the circle view and shows
                        // img_start_1 until it arrives.
                        Picasso.with(this)
                                .load(listUserDataBean.get(0).getUserImage())
                                .placeholder(R.drawable.img_start_1)
                                .into(imageView_lev1);
                }
                if(listUserDataBean.size()>=2){
                    textView_lev2.setText(listUserDataBean.get(1).getUserName());
                    // The second and third slots both use img_start_2 as their placeholder.
                    Picasso.with(this)
                            .load(listUserDataBean.get(1).getUserImage())
                            .placeholder(R.drawable.img_start_2)
                            .into(imageView_lev2);
                }
                if(listUserDataBean.size()>=3){
                    textView_lev3.setText(listUserDataBean.get(2).getUserName());
                    Picasso.with(this)
                            .load(listUserDataBean.get(2).getUserImage())
                            .placeholder(R.drawable.img_start_2)
                            .into(imageView_lev3);
                }
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        ListActivityUtil.DelActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the group panel open, Back only closes it and returns focus to the label, then
        // breaks out so true is returned and the activity stays. With the panel closed, the case
        // falls through to default and the key goes to normal handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(relativeLayout_group.getVisibility()==View.VISIBLE) {
                    relativeLayout_group.setVisibility(View.GONE);
                    textView_group.requestFocus();
                    textView_group.findFocus();
                    break;
                }
            default:
                // For any key that reaches here while imageView_content, focused at start by
                // initView, still has focus, focus first moves to the back text.
                if(imageView_content!=null&&imageView_content.isFocused()){
                //当前在主页面
                textView_back.setFocusable(true);
                textView_back.requestFocus();
                textView_back.findFocus();
            }
                return super.onKeyDown(keyCode, event);
        }
        // Reached only from the break above, marking the Back press as consumed.
        return true;
    }
}
