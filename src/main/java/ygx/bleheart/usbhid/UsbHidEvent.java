/*
 * Callbacks that UsbHidUtil delivers through its Handler for USB device events.
 */
package ygx.bleheart.usbhid;

public interface UsbHidEvent {
	void connected();							//设备连接
	void disconnect();						//设备断开连接
	void recive(byte[] datas,String data);							//接收数据

	void exception(String data);

}
