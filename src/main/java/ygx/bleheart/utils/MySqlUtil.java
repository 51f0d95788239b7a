/*
 * Opens the app's SQLite database through SQLiteOpenHelper, creating five tables on first use, and
 * offers raw query and exec calls over one cached handle. The helper calls onCreate for a new file
 * and onUpgrade when version rises; both leave the database in mysql. query and exec open a
 * writable handle themselves while mysql is still empty, and close shuts it.
 */
package ygx.bleheart.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySqlUtil extends SQLiteOpenHelper {
    /**
     * Raising this makes the helper call onUpgrade on existing installs, which only adds tables
     * that do not exist yet.
     */
    private static final int version=1;     //数据库的版本
    private static final String DB_NAME="ygx_heart.db"; //数据库名称
    /**
     * Shared by query and exec; it is set either by onCreate or by the first call that needs it.
     */
    private SQLiteDatabase mysql=null;
    public MySqlUtil(Context context) {
        super(context, DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every CREATE uses IF NOT EXISTS, so running onCreate again, as onUpgrade does, leaves
        // existing tables and their rows untouched.
        String GroupInfo="CREATE TABLE if not exists  GroupInfo (";
        GroupInfo+=" ID integer primary key autoincrement,";    //索引
        GroupInfo+=" Account  varchar(32) NOT NULL,";                   //账户信息
        // GroupID is unique in this table, so a plain insert of an existing GroupID fails instead
        // of adding a row.
        GroupInfo+=" GroupID varchar(32) NOT NULL UNIQUE ,";            //团队信息
        GroupInfo+=" GroupNumber varchar(32) NOT NULL,";            //团队权限
        // When an insert omits ModifyTime, it defaults to the device's local time as text.
        GroupInfo+=" ModifyTime datetime DEFAULT (datetime('now','localtime'))";   //最后修改时间
        GroupInfo+=" ) ";
        db.execSQL(GroupInfo);
        Log.e("MYSQL","TABLE GroupInfo CREATE SUCCESS");


        String GroupUser="CREATE TABLE if not exists  GroupUser (";
        GroupUser+=" ID integer primary key autoincrement,";        //索引
        GroupUser+=" Account  varchar(32) NOT NULL,";                   //账户信息
        GroupUser+=" GroupID varchar(32) NOT NULL  ,";            //团队信息
        GroupUser+=" UserID varchar(32) NOT NULL,";                //成员信息
        GroupUser+=" DeviceNumber varchar(32) NOT NULL,";             //设备显示序列号
        GroupUser+=" ShowNumber varchar(32) NOT NULL,";             //手环信息
        // GroupUser_ID is the unique key here, while GroupID may repeat across members.
        GroupUser+=" GroupUser_ID varchar(32) NOT NULL UNIQUE,";
        GroupUser+=" ModifyTime datetime DEFAULT (datetime('now','localtime'))";   //最后修改时间
        GroupUser+=" ) ";
        db.execSQL(GroupUser);
        Log.e("MYSQL","TABLE GroupUser CREATE SUCCESS");

        String User="CREATE TABLE if not exists  User (";
        User+=" ID integer primary key autoincrement,";        //索引
        User+=" UserID varchar(32) NOT NULL UNIQUE,";                   //用户ID
        User+=" UserName varchar(32) NOT NULL ,";          //用户名称
        User+=" UserAge varchar(32) NOT NULL ,";           //用户年龄
        User+=" UserSex varchar(32) NOT NULL ,";         //用户性别
        User+=" PhoneNumber varchar(32) NOT NULL ,";        //用户电话
        User+=" BirthDay varchar(32) NOT NULL ,";        //用户出生日期
        // SQLite keeps declared types only as affinities, so float(4,1) and int(3) set no
        // precision or width.
        User+=" Weight float(4,1) NOT NULL ,";             //用户体重
        User+=" UserImage varchar(500) NOT NULL ,";         //用户头像
        User+=" Height int(3) NOT NULL ,";                 //用户身高
        User+=" ModifyTime datetime DEFAULT (datetime('now','localtime'))";   //最后修改时间
        User+=" ) ";
        db.execSQL(User);
        Log.e("MYSQL","TABLE User CREATE SUCCESS");

        String DeviceData="CREATE TABLE if not exists  DeviceData (";
        DeviceData+=" ID integer primary key autoincrement,";        //索引
        DeviceData+=" UserID varchar(32)  NULL ,";                   //用户ID
        DeviceData+=" Account varchar(32) NOT NULL ,";
        DeviceData+=" DeviceNumber varchar(32) NOT NULL ,";
        DeviceData+=" SysNumber varchar(32) NOT NULL ,";
        DeviceData+=" DataValue varchar(32) NOT NULL ,";
        DeviceData+=" ModifyTime datetime DEFAULT (datetime('now','localtime'))";   //最后修改时间
        DeviceData+=" ) ";
        db.execSQL(DeviceData);
        Log.e("MYSQL","TABLE DeviceData CREATE SUCCESS");

        String UserData="CREATE TABLE if not exists  UserData (";
        UserData+=" ID integer primary key autoincrement,";        //索引
        UserData+=" UserID varchar(32)  NULL ,";                   //用户ID
        UserData+=" Account varchar(32) NOT NULL ,";
        UserData+=" DeviceData text   NULL ,";           //设备 JSON结构
        UserData+=" SysNumber varchar(32) NOT NULL ,";
        UserData+=" StartTime varchar(20) NOT NULL ,";                //开始时间
        UserData+=" RecordTime varchar(20) NOT NULL ,";                //记录时间
        UserData+=" SportTime varchar(20) NOT NULL ,";                   //进入运动的时间
        UserData+=" Calorie int  NOT NULL ,";              //总共的卡路里
        UserData+=" MaxHeart int NOT NULL ,";              //最大心率
        UserData+=" AvgHeart int NOT NULL ,";              //平均心率
        UserData+=" Model int NOT NULL ,";                 //数据类型(模式)
        // UpStatus starts at 0 when an insert leaves it out.
        UserData+=" UpStatus int DEFAULT 0 ,";                 //上传状态
        UserData+=" GroupID int  ,";                 //分组ID
        UserData+=" GroupName varchar(32)  ,";                 //分组名称
        UserData+=" UserName varchar(32)  ,";                 //用户名称
        UserData+=" ShowNumber varchar(32)  ,";                 //显示序号
        UserData+=" DataTime datetime DEFAULT (datetime('now','localtime'))";   //最后修改时间
        UserData+=" ) ";
        db.execSQL(UserData);
        Log.e("MYSQL","TABLE UserData CREATE SUCCESS");


        // Keeping the helper's handle lets query and exec reuse it without opening the database
        // again.
        mysql=db;
    }

    /**
     * Values bind in order to ? placeholders, and the caller owns the returned Cursor and must
     * close it.
     */
    public Cursor query(String sql,String [] values)
    {
        if(mysql==null) {
            mysql=this.getWritableDatabase();
        }
        Cursor  cursor=mysql.rawQuery(sql,values);
        return  cursor;
    }

    /**
     * Errors are logged together with the SQL and then rethrown, so callers still see the failure.
     */
    public void exec(String sql,Object []values)
    {
        try {
            if (mysql == null) {
                mysql = this.getWritableDatabase();
            }
            mysql.execSQL(sql, values);
        }catch (Exception e)
        {
            Log.e("sql","sql:"+sql+"exec:"+e.getMessage());
            throw e;
        }
    }

    public void close()
    {
        if(mysql!=null) {
            mysql.close();
        }
    }

    /**
     * Reruns onCreate inside a transaction, so only missing tables are created and existing
     * columns are not altered. A Throwable is swallowed before setTransactionSuccessful, so its
     * changes are not committed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion!=oldVersion)
        {
                db.beginTransaction();
                try {
                    if (newVersion > oldVersion) {
                        onCreate(db);
                    }

                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                } finally {
                    db.endTransaction();
                }
        }

    }
}
