package ygx.bleheart.bean;

/**
 * One row of a left-hand list: a group (id, name in number) or a recorded session (id is the
 * SysNumber, number the group name, time "MM-dd HH:mm", value the count not uploaded).
 * All fields start as "".
 */
public class GroupBean {
    private String id = "";
    private String number = "";
    private String time = "";
    private String value = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
