/*
 * Shows the signed-in account's groups in the left list and the members of the chosen group in the
 * right list. onCreate reads the account, wires the views, then starts two server requests: one
 * refreshes the GroupInfo table, the other refreshes the GroupUser and User tables. Each reply is
 * written to local SQLite first, and the lists are then rebuilt only from those tables. The shared
 * selectID field links the left selection to the right-hand query and to the group handed to the
 * device screen. An overlay panel creates, renames or deletes a group, and the name field's tag
 * carries the group id (empty for a new group).
 */
package ygx.bleheart;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ygx.bleheart.adapter.GroupItemViewAdapter;
import ygx.bleheart.adapter.UserInfoItemViewAdapter;
import ygx.bleheart.bean.GroupBean;
import ygx.bleheart.bean.HeartBean;
import ygx.bleheart.utils.AlertUtil;
import ygx.bleheart.utils.HttpUtil;
import ygx.bleheart.utils.LinkedTreeMapUtil;
import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.MySqlUtil;
import ygx.bleheart.utils.NoDoubleClickListener;
import ygx.bleheart.utils.Serverini;

/**
 * Save and delete go to the server and re-sync from it, but list clicks only re-read local tables.
 * This means the lists show whatever the last successful sync stored.
 */
public class GroupInfoActivity extends Activity {

    /**
     * An empty value means no account, and every load method then returns without doing anything.
     */
    String account = "";
    ListView listView_left;
    ListView listView_right;
    GroupItemViewAdapter groupItemViewAdapter;
    UserInfoItemViewAdapter userInfoItemViewAdapter;
    List<HeartBean> listHeatBean;
    List<GroupBean> listGroupBean;
    MySqlUtil mysql;
    ImageView imageView_content;
    Button button_del;
    Button button_save;
    EditText editText_groupname;
    RelativeLayout relativeLayout_groupinfo;
    TextView textView_back;
    TextView textView_new;
    /**
     * The id of the group whose members fill the right list, where "" means none is chosen yet. It
     * is set by clicks, by key selection and by the default pick in getLocationGroup.
     */
    String selectID="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupinfo);
        ListActivityUtil.AddActivity(this);
        // The database helper and the account must exist before initView and loadData, because the
        // list handlers and the network callbacks use both.
        mysql=new MySqlUtil(this);
        account= Serverini.getAccount(this);
        initView();
        // The static handler is reassigned on every creation, so senders reach the newest
        // instance. It is created here on the main thread, so handleMessage runs on the UI thread.
        dataHandler=new DataHandler();
        loadData();
    }
    private void initView(){
        // The image takes focus at start-up so that no list is focused first. onKeyDown later
        // moves focus from it to the back text.
        imageView_content=(ImageView)findViewById(R.id.ImageView_content);
        imageView_content.setFocusable(true);
        imageView_content.requestFocus();
        imageView_content.findFocus();
        imageView_content.setSelected(true);
        editText_groupname=(EditText)findViewById(R.id.EditText_groupname);
        button_del=(Button)findViewById(R.id.Button_del);
        button_del.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                delGroupInfo();
            }
        });
        button_save=(Button)findViewById(R.id.Button_save);
        button_save.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                saveGroupInfo();
            }
        });

        textView_back=(TextView)findViewById(R.id.TextView_back);
        textView_back.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                GroupInfoActivity.this.finish();
            }
        });
        textView_new=(TextView)findViewById(R.id.TextView_new);
        textView_new.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Clearing the tag marks the panel as "new group". saveGroupInfo then sends an
                // empty ID, and delGroupInfo refuses to act.
                editText_groupname.setText("");
                editText_groupname.setTag("");
                button_del.setVisibility(View.GONE);
                // The panel field is assigned further down in initView, before any click can reach
                // this listener.
                relativeLayout_groupinfo.setVisibility(View.VISIBLE);
                setFocuse();
            }
        });
        listView_left=(ListView)findViewById(R.id.ListView_left);
        listView_right=(ListView)findViewById(R.id.ListView_right);

        listView_right.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the non-selectable header row added at the end of initView, so
                // rows are shifted by one. For example, position 1 opens listHeatBean.get(0).
                if(position>0){
                    HeartBean bean=listHeatBean.get(position-1);
                    showDeviceInfo(bean);
                }
            }
        });
        groupItemViewAdapter=new GroupItemViewAdapter(this);
        listGroupBean=new ArrayList<GroupBean>();
        groupItemViewAdapter.setList(listGroupBean);
        listView_left.setAdapter(groupItemViewAdapter);
        listView_left.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click highlights the group and refills members from the local tables only,
                // with no network call.
                GroupBean bean=listGroupBean.get(position);
                selectID=bean.getId();
                groupItemViewAdapter.setSelectIndex(selectID);
                getLocationGroupUser(selectID);
            }
        });
        listView_left.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                GroupBean bean=listGroupBean.get(position);
                selectID=bean.getId();
                // The panel is pre-filled with the group's name, and the tag gets its id so that
                // save updates this group and delete targets it. Returning true keeps the long
                // press from also firing the click handler.
                editText_groupname.setText(bean.getNumber());
                editText_groupname.setTag(selectID);
                button_del.setVisibility(View.VISIBLE);
                relativeLayout_groupinfo.setVisibility(View.VISIBLE);
                setFocuse();
                return true;
            }
        });
        listView_left.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This mirrors the click handler for key or D-pad navigation, where moving the
                // highlight fires a selection rather than a click.
                GroupBean bean=listGroupBean.get(position);
                selectID=bean.getId();
                groupItemViewAdapter.setSelectIndex(selectID);
                getLocationGroupUser(selectID);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        relativeLayout_groupinfo=(RelativeLayout)findViewById(R.id.RelativeLayout_groupinfo);
        // Tapping the panel's own area closes it without saving and gives focus back to the lists.
        relativeLayout_groupinfo.setOnClickListener(new NoDoubleClickListener(){
            @Override
            protected void onNoDoubleClick(View v) {
                relativeLayout_groupinfo.setVisibility(View.GONE);
                setFocuse();
            }
        });

        userInfoItemViewAdapter=new UserInfoItemViewAdapter(this);
        listHeatBean=new ArrayList<HeartBean>();
        userInfoItemViewAdapter.setList(listHeatBean);
        listView_right.setAdapter(userInfoItemViewAdapter);
        // The header is inflated from the row layout and added with isSelectable false. That is
        // why the right list's click handler ignores position 0.
        View vHead=View.inflate(this, R.layout.adapter_userinfo_item, null);
        listView_right.addHeaderView(vHead, null, false);

    }
    /**
     * The two requests run independently and may answer in either order. Each callback refills the
     * right list for whatever selectID holds at that moment, so it ends up filled either way.
     */
    private void loadData(){
        getPageGroup();
        getUserInfo();
    }
    private void getPageGroup(){
        // Nothing is sent when there is no account, so the left list keeps whatever it already
        // shows.
        if(account.length()!=0){
            JSONObject params=new JSONObject();
            params.put("method","pageGroup");
            params.put("account",account);
            HttpUtil.getinstance();
            HttpUtil.post(params,new Callback<JSONObject>(){
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    try{
                        JSONObject map=response.body();
                        if(LinkedTreeMapUtil.CodeOk(map)){
                            JSONArray list=map.getJSONArray("data");
                            // All of this account's groups are deleted before the reply is
                            // reinserted, so groups removed on the server disappear locally.
                            String sql="delete from GroupInfo where Account=?";
                            Object[] values={account};
                            mysql.exec(sql,values);
                            for(int i=0;i<list.size();i++){
                                JSONObject temp=list.getJSONObject(i);
                                String id=temp.getString("id");
                                String GroupNumber=temp.getString("GroupNumber");
                                Object[] values1={account,id,GroupNumber};
                                sql="insert into GroupInfo(Account,GroupID,GroupNumber) values(?,?,?)";
                                try{
                                    mysql.exec(sql,values1);
                                }catch (SQLiteConstraintException ex_sql){
                                    if (ex_sql.getMessage().contains("UNIQUE")) {
                                        Log.e("E", "分组 唯一值冲突啦");
                                        sql = "update   GroupInfo set GroupNumber=? where Account=? and GroupID=?";
                                        Object[] values2={GroupNumber,account,id};
                                        mysql.exec(sql,values2);
                                    }
                                }
                            }
                            // This must run first, because it may pick a default selectID that the
                            // next call depends on.
                            getLocationGroup();
                            // The users may have been stored before a group was selected.
                            getLocationGroupUser(selectID);
                        }
                    }catch (Exception e){
                        AlertUtil.show(GroupInfoActivity.this,"数据异常:100");
                    }
                }
                @Override
                public void onFailure(Call<JSONObject> call, Throwable throwable) {
                    AlertUtil.show(GroupInfoActivity.this,"网络异常:101");
                }
            });
        }
    }
    private void getLocationGroup(){
        if(account.length()!=0){
            String[] values={account};
            String sql="select  * from  GroupInfo  where Account=? ";
            Cursor cursor=mysql.query(sql,values);
            // The list is cleared before checking the cursor, so a null cursor leaves the left
            // list empty.
            listGroupBean.clear();
            if(cursor==null){
                groupItemViewAdapter.notifyDataSetChanged();
            }else{
                while(cursor.moveToNext()){
                    String GroupID=cursor.getString(cursor.getColumnIndex("GroupID"));
                    String GroupNumber=cursor.getString(cursor.getColumnIndex("GroupNumber"));
                    GroupBean temp=new GroupBean();
                    temp.setId(GroupID);
                    temp.setNumber(GroupNumber);
                    listGroupBean.add(temp);
                }
                cursor.close();
                // Only an empty selection gets a default. For example, with groups "7" and "9" and
                // selectID "", the selection becomes "7". An id that is already set is left
                // untouched.
                if((listGroupBean.size()>0)&&(selectID.equals(""))){
                    selectID=listGroupBean.get(0).getId();
                }
                if(selectID.length()>0){
                    groupItemViewAdapter.setSelectIndex(selectID);
                }
                groupItemViewAdapter.notifyDataSetChanged();
            }
        }
    }
    private void saveGroupInfo(){
        // Both ways of opening the panel set the tag before showing it, so it is non-null here. An
        // empty id means create, and any other value means rename.
        String groupnumber=editText_groupname.getText().toString().trim();
        String id=editText_groupname.getTag().toString();
        // A blank or all-space name sends nothing and puts focus back in the field.
        if(groupnumber.length()==0){
            editText_groupname.requestFocus();
        }else{
            JSONObject params=new JSONObject();
            params.put("method","saveGroup");
            params.put("account",account);
            params.put("GroupNumber",groupnumber);
            params.put("ID",id);
            HttpUtil.getinstance();
            HttpUtil.post(params,new Callback<JSONObject>(){
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    try{
                        JSONObject map=response.body();
                        if(LinkedTreeMapUtil.CodeOk(map)){
                            AlertUtil.show(GroupInfoActivity.this,"保存成功.");
                            // On success, groups are re-fetched from the server, MainActivity is
                            // signalled with message 3, and the panel closes with focus returned
                            // to the lists.
                            getPageGroup();
                            MainActivity.dataHandler.sendEmptyMessage(3);
                            relativeLayout_groupinfo.setVisibility(View.GONE);
                            setFocuse();
                        }else{
                            // A rejected request shows the server's msg value. The panel stays
                            // open so the name can be changed and saved again.
                            AlertUtil.show(GroupInfoActivity.this,"保存失败.code="+HttpUtil.getValue(map,"msg"));
                        }
                    }catch (Exception e){
                        AlertUtil.show(GroupInfoActivity.this,"请求异常:100");
                    }
                }
                @Override
                public void onFailure(Call<JSONObject> call, Throwable throwable) {
                    AlertUtil.show(GroupInfoActivity.this,"网络异常:101");
                }
            });
        }
    }
    private void delGroupInfo(){
        String id=editText_groupname.getTag().toString();
        // An empty tag means the panel was opened for a new group, so there is no server record to
        // delete.
        if(id.length()==0){
            AlertUtil.show(this,"记录不存在,操作失败.");
        }else{
            JSONObject params=new JSONObject();
            params.put("method","delGroup");
            params.put("account",account);
            params.put("ID",id);
            HttpUtil.getinstance();
            HttpUtil.post(params,new Callback<JSONObject>(){
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    try{
                        JSONObject map=response.body();
                        if(LinkedTreeMapUtil.CodeOk(map)){
                            AlertUtil.show(GroupInfoActivity.this,"操作成功.");
                            // This follows the same refresh-and-close path as a successful save.
                            getPageGroup();
                            MainActivity.dataHandler.sendEmptyMessage(3);
                            relativeLayout_groupinfo.setVisibility(View.GONE);
                            setFocuse();
                        }else{
                            AlertUtil.show(GroupInfoActivity.this,"操作失败.code="+HttpUtil.getValue(map,"msg"));
                        }
                    }catch (Exception e){
                        AlertUtil.show(GroupInfoActivity.this,"请求异常:100");
                    }
                }
                @Override
                public void onFailure(Call<JSONObject> call, Throwable throwable) {
                    AlertUtil.show(GroupInfoActivity.this,"网络异常:101");
                }
            });
        }
    }
    private void getUserInfo(){
        // Message 0 to dataHandler also re-runs this request, so other screens can ask for the
        // member list to be reloaded.
        if(account.length()!=0){
            JSONObject params=new JSONObject();
            params.put("method","groupUser");
            params.put("account",account);
            HttpUtil.getinstance();
            HttpUtil.post(params,new Callback<JSONObject>(){
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    try{
                        JSONObject map=response.body();
                        if(LinkedTreeMapUtil.CodeOk(map)){
                            JSONArray list=map.getJSONArray("data");
                            // Only this account's membership rows are cleared. User rows are never
                            // deleted here, so they are kept and upserted below.
                            String sql="delete from   GroupUser   where Account=? ";
                            Object[] values={account};
                            mysql.exec(sql,values);
                            for(int i=0;i<list.size();i++){
                                JSONObject temp=list.getJSONObject(i);
                                String UserID=HttpUtil.getValue(temp,"ID");
                                // The reply's GroupNumber value is stored in the GroupID column,
                                // and getLocationGroupUser filters on that column to match
                                // selectID.
                                String GroupNumber=HttpUtil.getValue(temp,"GroupNumber");
                                String GroupUser_ID=HttpUtil.getValue(temp,"GroupUser_ID");
                                String PhoneNumber=HttpUtil.getValue(temp,"PhoneNumber");
                                String UserName=HttpUtil.getValue(temp,"UserName");
                                String UserSex=HttpUtil.getValue(temp,"UserSex");
                                String UserAge=HttpUtil.getValue(temp,"UserAge");
                                String BirthDay=HttpUtil.getValue(temp,"BirthDay");
                                String Weight=HttpUtil.getValue(temp,"Weight");
                                String Height=HttpUtil.getValue(temp,"Height");
                                String DeviceNumber =HttpUtil.getValue(temp,"DeviceNumber");
                                String ShowNumber =HttpUtil.getValue(temp,"ShowNumber");
                                Object[] values1={account,GroupNumber,UserID,GroupUser_ID,DeviceNumber,ShowNumber};
                                try{
                                    sql="insert into GroupUser(Account,GroupID,UserID,GroupUser_ID,DeviceNumber,ShowNumber) values(?,?,?,?,?,?)";
                                    mysql.exec(sql,values1);
                                }catch (SQLiteConstraintException e){
                                    if (e.getMessage().contains("UNIQUE")) {
                                        Log.e("E", "分组 唯一值冲突啦");
                                        Object[] values2={DeviceNumber,ShowNumber,account,GroupUser_ID};
                                        sql="update GroupUser set DeviceNumber=?,ShowNumber=? where Account=? and  GroupUser_ID=?";
                                        mysql.exec(sql,values2);
                                    }
                                }
                                // The user's own record is upserted separately by UserID,
                                // whichever way the membership write went.
                                try{
                                    Object[] values2={UserID,UserName,UserAge,UserSex,PhoneNumber,BirthDay,Weight,Height};
                                    sql="insert into User(UserID,UserName,UserAge,UserSex,PhoneNumber,BirthDay,Weight,Height) values(?,?,?,?,?,?,?,?)";
                                    mysql.exec(sql,values2);
                                }catch (SQLiteConstraintException e){
                                    if (e.getMessage().contains("UNIQUE")) {
                                        Log.e("E", "用户 唯一值冲突啦");
                                        sql="update   User set UserName=?,UserAge=?,UserSex=?,PhoneNumber=?,BirthDay=?,Weight=?,Height=? where   UserID=?";
                                        Object[] values3={UserName,UserAge,UserSex,PhoneNumber,BirthDay,Weight,Height,UserID};
                                        mysql.exec(sql,values3);
                                    }
                                }
                            }
                            // If groups have not loaded yet, selectID is still empty and this
                            // returns at once. getPageGroup's callback then fills the list.
                            getLocationGroupUser(selectID);
                        }
                    }catch (Exception e){
                        AlertUtil.show(GroupInfoActivity.this,"数据异常:100");
                    }
                }
                @Override
                public void onFailure(Call<JSONObject> call, Throwable throwable) {
                    AlertUtil.show(GroupInfoActivity.this,"网络异常:101");
                }
            });
        }
    }
    private void getLocationGroupUser(String groupid){
        // Nothing happens without an account or a chosen group, and the right list keeps its
        // previous rows.
        if((account.length()!=0)&&(!groupid.equals(""))){
            String []values={account,groupid};
            // The WHERE clause tests GroupUser columns, so users with no matching membership are
            // dropped and the left join acts like an inner join.
            String sql="select  u.*,g.DeviceNumber,g.ShowNumber from  User u  left join GroupUser g on g.UserID=u.UserID   where g.Account=? and g.GroupID=?";
            Cursor cursor=mysql.query(sql,values);
            // The list is cleared only when a cursor comes back, so a null cursor leaves the
            // previous members shown.
            if(cursor!=null){
                listHeatBean.clear();
                while (cursor.moveToNext()){

                    String UserID=cursor.getString(cursor.getColumnIndex("UserID"));
                    String UserName=cursor.getString(cursor.getColumnIndex("UserName"));
                    String UserAge=cursor.getString(cursor.getColumnIndex("UserAge"));
                    String UserSex=cursor.getString(cursor.getColumnIndex("UserSex"));
                    String PhoneNumber=cursor.getString(cursor.getColumnIndex("PhoneNumber"));
                    String BirthDay=cursor.getString(cursor.getColumnIndex("BirthDay"));
                    String Weight=cursor.getString(cursor.getColumnIndex("Weight"));
                    String Height=cursor.getString(cursor.getColumnIndex("Height"));
                    String DeviceNumber=cursor.getString(cursor.getColumnIndex("DeviceNumber"));
                    String ShowNumber=cursor.getString(cursor.getColumnIndex("ShowNumber"));

                    HeartBean bean=new HeartBean();
                    bean.setUserID(UserID);
                    bean.setUserName(UserName);
                    // Weight and Height are stored as W and H, which showDeviceInfo reads back
                    // through getW and getH.
                    bean.setW(Weight);
                    bean.setH(Height);
                    bean.setAge(UserAge);
                    bean.setSex(UserSex);
                    bean.setShowNumber(ShowNumber);
                    bean.setDeviceNumber(DeviceNumber);
                    listHeatBean.add(bean);
                }
                cursor.close();
                userInfoItemViewAdapter.notifyDataSetChanged();
            }
        }
    }
    private void showDeviceInfo(HeartBean temp) {
        Intent intent=new Intent();
        intent.setClass(this,DeviceInfoActivity.class);
        // The extra keys are spelled exactly as shown ("wight", "heigth"), so any reader must use
        // the same strings.
        intent.putExtra("DeviceNumber",temp.getDeviceNumber());
        intent.putExtra("age",temp.getAge());
        intent.putExtra("wight",temp.getW());
        intent.putExtra("sex",temp.getSex());
        intent.putExtra("heigth",temp.getH());
        intent.putExtra("userid",temp.getUserID());
        intent.putExtra("username",temp.getUserName());
        intent.putExtra("showNumber",temp.getShowNumber());
        // The current group is passed along with the caller's name, so the device screen knows
        // which group and which screen it came from.
        intent.putExtra("GroupID",selectID);
        intent.putExtra("activityName","GroupInfoActivity");
        startActivity(intent);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with AddActivity in onCreate, so the activity leaves that list when it is
        // destroyed.
        ListActivityUtil.DelActivity(this);
    }

    /**
     * Only message 0 is handled, and it re-fetches members from the server. Any other code is
     * ignored.
     */
    public static DataHandler dataHandler;
    class DataHandler extends Handler {
        public void handleMessage(Message msg){
            switch (msg.what){
                case 0:
                    getUserInfo();
                    break;
            }
        }
    }
    private void setFocuse(){
        // While the panel is open, the controls behind it are made unfocusable so key navigation
        // stays in the panel.
        if(relativeLayout_groupinfo.getVisibility()==View.VISIBLE){
            textView_back.setFocusable(false);
            textView_new.setFocusable(false);
            listView_left.setFocusable(false);
            listView_right.setFocusable(false);
            imageView_content.setFocusable(false);
        }else{
            // The image is not made focusable again here, so after the first panel use focus
            // returns to the group list instead.
            textView_back.setFocusable(true);
            textView_new.setFocusable(true);
            listView_left.setFocusable(true);
            listView_right.setFocusable(true);
            listView_left.requestFocus();
        }
    }//setFocuse
    public boolean onKeyDown(int keyCode,KeyEvent event){
        boolean ret=true;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Back with the panel open only closes it. The break skips super, so the activity
                // stays and the key counts as handled.
                if(relativeLayout_groupinfo.getVisibility()==View.VISIBLE){
                    relativeLayout_groupinfo.setVisibility(View.GONE);
                    setFocuse();
                    break;
                }
                //else
            default:
                // The first key press while the image still holds its initial focus moves focus to
                // the back text. The key is then still passed on to default handling.
                if(imageView_content!=null){
                    if(imageView_content.isFocused()){
                        textView_back.setFocusable(true);
                        textView_back.requestFocus();
                        textView_back.findFocus();
                    }
                }//if
                // This also runs for Back when the panel is hidden, and default handling then
                // finishes the activity.
                ret= super.onKeyDown(keyCode,event);
        }//switch
        return ret;
    }//onKeyDown

}
