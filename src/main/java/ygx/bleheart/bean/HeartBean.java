/*
 * Holds the state of one heart-rate tile as text fields, with only the heart-rate zone kept as an
 * int, and gives tiles a sort order. Every accessor is a plain get or set of one field with no
 * checks, so any field can be set to null. compareTo reads only showNumber, uses toInt to decide
 * for each side whether it is a number or text, then picks one of three comparison cases.
 */
package ygx.bleheart.bean;

import android.support.annotation.NonNull;

/**
 * One heart-rate tile: the band (id, deviceNumber), its bound user and the last reading.
 * String fields start as "", heartType as 0. Tiles sort by their display number (showNumber).
 */
public class HeartBean implements Comparable<HeartBean> {
    private String id = "";
    private String userID = "";
    private String number = "";
    // 心率占最大心率的百分比
    private String value = "";
    // yyyy-MM-dd HH:mm:ss
    private String time = "";
    private String showNumber = "";
    private String deviceNumber = "";
    private String h = "";
    private String w = "";
    private String sex = "";
    private String age = "";
    // 电量
    private String barValue = "";
    private String heartValue = "";
    private String userName = "";
    // 心率区间 0..5
    private int heartType = 0;
    private String calorieValue = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getShowNumber() {
        return showNumber;
    }

    /**
     * A changed showNumber does not move a tile that is already in a sorted list; the order
     * changes only when the list is sorted again.
     */
    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getW() {
        return w;
    }

    public void setW(String w) {
        this.w = w;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getBarValue() {
        return barValue;
    }

    public void setBarValue(String barValue) {
        this.barValue = barValue;
    }

    public String getHeartValue() {
        return heartValue;
    }

    public void setHeartValue(String heartValue) {
        this.heartValue = heartValue;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getHeartType() {
        return heartType;
    }

    public void setHeartType(int heartType) {
        this.heartType = heartType;
    }

    public String getCalorieValue() {
        return calorieValue;
    }

    public void setCalorieValue(String calorieValue) {
        this.calorieValue = calorieValue;
    }

    /**
     * Orders by showNumber. Two numbers compare as numbers ("2" before "10"); a number comes
     * before a text such as an unbound band's "3A"; two texts compare as text. A null
     * showNumber counts as "". This keeps the order total, as Collections.sort needs.
     */
    @Override
    public int compareTo(@NonNull HeartBean another) {
        // Trimming makes " 7" and "7" compare alike. A null becomes "", which toInt cannot parse,
        // so it sorts among the texts, ahead of any longer text.
        String a = showNumber == null ? "" : showNumber.trim();
        String b = another.showNumber == null ? "" : another.showNumber.trim();
        // Each side is null when it is not a whole int: "3A" gives null and "12" gives 12.
        Integer na = toInt(a);
        Integer nb = toInt(b);
        if (na != null && nb != null) {
            int c = na.compareTo(nb);
            // "01" 和 "1" 数值相同时再按文字比较
            return c != 0 ? c : a.compareTo(b);
        }
        // In the mixed case the numeric side comes first, so "99" sorts before "3A".
        if (na != null) {
            return -1;
        }
        if (nb != null) {
            return 1;
        }
        // Two texts use plain String order by char code, so "10A" comes before "3A" because '1' <
        // '3'.
        return a.compareTo(b);
    }

    /**
     * Integer.valueOf accepts a leading sign, so "-1" is -1. Text beyond the int range, such as
     * "3000000000", gives null and sorts as text.
     */
    private static Integer toInt(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
