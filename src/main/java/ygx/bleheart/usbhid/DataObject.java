package ygx.bleheart.usbhid;

/**
 * One HID frame handed from the reading thread to the handler: hex text and the raw bytes.
 */
public class DataObject {
    private String data = "";
    private byte[] list = new byte[0];

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public byte[] getList() {
        return list;
    }

    public void setList(byte[] list) {
        this.list = list;
    }
}
