/*
 * Holds one exercise record as strings: account, user and device fields, start, record, sport and
 * data times, calorie, maximum and average heart values, model, data count, group, display name
 * and number, image and upload status. Each field has a plain getter and setter. Every value is
 * text, so numeric use needs parsing, which here only compareTo does, and only for calorie.
 */
package ygx.bleheart.bean;

import android.support.annotation.NonNull;

/**
 * Raw Comparable. Beans order by calorie, as numbers and highest first, only when the receiving
 * bean has starCalor set; otherwise every comparison returns 0.
 */
public class UserDataBean implements Comparable {
    /**
     * Fields without a modifier are package-private, so other classes in ygx.bleheart.bean can
     * read and write them without the accessors.
     */
    String account = "";
    String userID = "";
    String deviceData = "";
    String sysNumber = "";
    String startTime = "";
    String recordTime = "";
    String sportTime = "";
    String calorie = "";
    String maxHeart = "";
    String avgHeart = "";
    String model = "";
    String dataTime = "";
    String dataCount = "";
    /**
     * groupID has no initialiser and stays null until its setter runs; groupName, userName,
     * showNumber and upStatus start null the same way.
     */
    String groupID;
    private String groupName;
    private String userName;
    private String showNumber;
    private String userImage = "";
    String upStatus;
    /**
     * Off by default and read only in compareTo; since the field is private, setStarCalor is the
     * only way to turn it on.
     */
    private boolean starCalor = false;

    public String getDataCount() {
        return dataCount;
    }

    public void setDataCount(String dataCount) {
        this.dataCount = dataCount;
    }

    public String getUpStatus() {
        return upStatus;
    }

    public void setUpStatus(String upStatus) {
        this.upStatus = upStatus;
    }


    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getDeviceData() {
        return deviceData;
    }

    public void setDeviceData(String deviceData) {
        this.deviceData = deviceData;
    }

    public String getSysNumber() {
        return sysNumber;
    }

    public void setSysNumber(String sysNumber) {
        this.sysNumber = sysNumber;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    public String getSportTime() {
        return sportTime;
    }

    public void setSportTime(String sportTime) {
        this.sportTime = sportTime;
    }

    public String getCalorie() {
        return calorie;
    }

    /**
     * Stored as text and parsed only in compareTo. Double.parseDouble ignores surrounding
     * whitespace, so " 95" still sorts as 95.
     */
    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }

    public String getMaxHeart() {
        return maxHeart;
    }

    public void setMaxHeart(String maxHeart) {
        this.maxHeart = maxHeart;
    }

    public String getAvgHeart() {
        return avgHeart;
    }

    public void setAvgHeart(String avgHeart) {
        this.avgHeart = avgHeart;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public boolean isStarCalor() {
        return starCalor;
    }

    public void setStarCalor(boolean starCalor) {
        // Setting the flag reorders nothing by itself; it only changes what later compareTo calls
        // on this bean return.
        this.starCalor = starCalor;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        if (starCalor) {
            try {
                UserDataBean otherUserDataBean = (UserDataBean) another;
                // Calories compare as numbers, highest first, so "120" sorts before "95".
                return Double.compare(Double.parseDouble(otherUserDataBean.getCalorie()), Double.parseDouble(this.getCalorie()));
            } catch (Exception e) {
            }
        }
        // A non-UserDataBean argument, or a calorie that is null or not a number, throws inside
        // the try and ends here, so it counts as equal.
        return 0;
    }
}
