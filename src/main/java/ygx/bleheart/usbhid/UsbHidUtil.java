/*
 * Finds one USB device by a fixed vendor and product ID, opens it and streams its interrupt input
 * to a UsbHidEvent listener. init registers a broadcast receiver and either opens the device at
 * once or asks for permission, whose answer comes back to that receiver. setDevice claims the
 * interface, sends setup control transfers and posts a connected message. start then runs a reader
 * thread that cuts incoming bytes into 12-byte frames. Every listener call goes through one
 * Handler, so the listener runs on the thread that built this object, never on the reader thread.
 */
package ygx.bleheart.usbhid;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbHidUtil {
	private UsbManager usbManager = null;
	private UsbDevice usbDevice = null;
	private PendingIntent pendingIntent = null;
	/**
	 * init both sends this action through pendingIntent and listens for it, so the two uses must
	 * stay equal.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Only a device matching both this vendor ID and the product ID below is opened or reported as
	 * detached; every other USB device is ignored.
	 */
	private int vid=0x10C4;
	private int pid=0xEA60;

	/**
	 * Set by the caller; each callback is skipped while it is null, so events posted before it is
	 * assigned are lost.
	 */
	public UsbHidEvent usbhidevent=null;
	/**
	 * Kept apart from mConnection so that a reopen in setDevice can release and close the old
	 * connection first.
	 */
	private UsbDeviceConnection connection=null;
	private Context context;

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must be built on a
	 * thread that has one, and every callback then runs there.
	 */
	public UsbHidUtil(Context context) {	//调用函数，以提供反馈
		this.context = context;
		// what: 0 连接, 1 断开, 3 数据, 4 异常
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 3:
						DataObject temp = (DataObject) msg.obj;
						if (usbhidevent != null)
							usbhidevent.recive(temp.getList(),temp.getData());
						break;
					case 4:
						if (usbhidevent != null)
							usbhidevent.exception(msg.obj.toString());
						break;
					case 0:
						if (usbhidevent != null)
							usbhidevent.connected();
						break;
					case 1:
						if (usbhidevent != null)
							usbhidevent.disconnect();
						break;
				}
			}
		};
	}

	/**
	 * Must run before start or requestPermission, since it fills usbManager and pendingIntent. The
	 * first listed device matching both IDs is taken; without permission, the answer to the
	 * request arrives later at mUsbReceiver.
	 */
	public void init()
	{
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// One receiver is registered for three actions, and onReceive tells them apart by the
		// intent's action.
		context.registerReceiver(mUsbReceiver, filter);
		IntentFilter filter2 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(mUsbReceiver, filter2);
		IntentFilter filter3 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		context.registerReceiver(mUsbReceiver, filter3);
		if (usbManager != null) {
			try {
				HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
				for (UsbDevice device : devices.values()) {
					if (vid == device.getVendorId()) {
						if (pid == device.getProductId()) {
							usbDevice = device;
							break;
						}
					}
				}
				if (usbDevice != null) {
					if (usbManager.hasPermission(usbDevice)== true) {
						setDevice(usbDevice);
					} else {
						usbManager.requestPermission(usbDevice, pendingIntent);
					}
				}

			}catch(Exception e)
			{
				// Failures here are posted as message 4 with the exception text, not thrown to the
				// caller.
				Message msg=new Message();
				msg.what=4;
				msg.obj=e.getMessage();
				handler.sendMessage(msg);
			}
		}
	}

	@SuppressLint("NewApi") private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					// The device named in the broadcast replaces the one init found.
					usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);					

					// A grant opens the device; a refusal posts message 4 with a fixed text.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usbDevice != null) {
							setDevice(usbDevice);
						}
					} else {
						Message msg=new Message();
						msg.what=4;
						msg.obj="permission denied for device";
						handler.sendMessage(msg);
						
					}
				}
			}
			// A detach of the matching device only posts disconnect; the connection and the reader
			// thread are left as they are.
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					if (device.getVendorId() == vid) {
						if (device.getProductId() == pid) {
							Message msg=new Message();
							msg.what=1;
							handler.sendMessage(msg);
						}
					}
				}
			}
			// A device plugged in again is opened again, as in init; connected then starts the
			// reader on the new connection.
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					if (device.getVendorId() == vid) {
						if (device.getProductId() == pid) {
							usbDevice = device;
							if (usbManager.hasPermission(usbDevice)) {
								setDevice(usbDevice);
							} else {
								usbManager.requestPermission(usbDevice, pendingIntent);
							}
						}
					}
				}
			}
		}
	};
	private Handler handler;
	/**
	 * Does nothing until setDevice has opened a connection and chosen the input endpoint, so
	 * calling it before the connected event has no effect. An earlier reader thread is interrupted
	 * and replaced.
	 */
	@SuppressLint("NewApi") public void start()	{
		if(mConnection!=null)
		{
			if(mEndpointIntr!=null)
			{
				try {
					if(mDemon_thread!=null)
					{
						mDemon_thread.interrupt();		
						mDemon_thread = null;
					}
				}catch(Exception e1)
				{

				}
				mDemon_thread=new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							// Needed for the Looper.loop call below, which returns at once, as
							// the looper is quit first, so the thread ends when reading stops.
							Looper.prepare();

							// One buffer of the endpoint's maximum packet size and one request are
							// reused for every read.
							int inMax = mEndpointIntr.getMaxPacketSize();			
							ByteBuffer buffer = ByteBuffer.allocate(inMax);
							UsbRequest request = new UsbRequest();
							boolean epBool =request.initialize(mConnection, mEndpointIntr);
							// flag counts the bytes of the current frame; it and value live
							// outside the loop, so a frame can begin in one packet and end in a
							// later one.
							int flag=0;
							List<Byte> value = new ArrayList<Byte>();
							while (epBool == true) {	
								try {
									request.queue(buffer, inMax);
									// requestWait blocks until a queued request completes; any
									// other result ends the loop.
									if (mConnection.requestWait() == request) {
										Byte buf0 = buffer.get(0);
										// The first byte gives how many payload bytes follow it,
										// and they are read from offset 1 up to that count.
										int size = Integer.parseInt(HexDump.toHexString(buf0), 16);
										if (size > 0) {	
											int p = 0;
											for (int i = 1; i <= size; i++) {
												// A frame opens only at a byte with its top bit
												// clear. Until then nothing is collected.
												if (flag == 0) {
													p = buffer.get(i);
													if (p >= 0) {
														value.add(buffer.get(i));
														flag++;
													}
												} else {
													value.add(buffer.get(i));
													flag++;
												}
												// Example: a packet with count 5 holding 0x90 0x01
												// 0x02 0x03 0x04 skips 0x90, whose top bit is set,
												// and collects four bytes; eight more from later
												// packets complete the frame, which is posted before
												// the state resets.
												if(value.size()==12)
												{
													PrintValue(value);
													flag=0;
													value.clear();
												}
											}
										
										}
									} else {
										break;
									}
									}catch(Exception e)
									{
										Message msg=new Message();
										msg.what=4;
										msg.obj=e.getMessage();
										handler.sendMessage(msg);
									}
									}
								// Reached after the loop breaks or when the request failed to
								// initialize; the request is cancelled and released before the
								// thread ends.
								request.cancel();
								request.close();					
								Thread.sleep(10);

								Looper.myLooper().quit();
								Looper.loop();
							}catch(Exception ex)
							{
								Message msg=new Message();
								msg.what=4;
								msg.obj=ex.getMessage();
								handler.sendMessage(msg);
							}
					}
							});
							mDemon_thread.start();
			}
		}
	}

	/**
	 * Returns true only when a matching device is present and already permitted; otherwise it asks
	 * for permission and returns false. Unlike init, it never opens the device.
	 */
	@SuppressLint("NewApi") public boolean requestPermission()
	{
		if(usbManager!=null)
		{
			try {
				HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
				for (UsbDevice device : devices.values()) {
					if (vid == device.getVendorId()) {
						if (pid == device.getProductId()) {
							usbDevice = device;
							break;
						}
					}
				}

				if (usbDevice != null) {
					if (usbManager.hasPermission(usbDevice)== true) {

					} else {
						usbManager.requestPermission(usbDevice, pendingIntent);
						return false;
					}
					return true;
				} else {
					return false;
				}

			}catch(Exception e)
			{
				return false;
			}
		}	else
		return false;
	}

	private UsbDeviceConnection mConnection;
	private UsbEndpoint mEndpointIntr;
	private UsbEndpoint outpoint;
	private Thread mDemon_thread;
	/**
	 * Accepts only a device with exactly one interface whose first two endpoints are both
	 * interrupt type, endpoint 0 for reading and endpoint 1 for write; any other layout returns
	 * with no event posted.
	 */
	@SuppressLint("NewApi")private void setDevice(UsbDevice device) {

		if (device.getInterfaceCount() != 1) {
			return;
		}	
		UsbInterface mInterface = device.getInterface(0);
		if (mInterface.getEndpointCount() < 2) {
			// There have to be at least two endpoints
			return;
		}
		mEndpointIntr = mInterface.getEndpoint(0);
		if (mEndpointIntr.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
			// We are looking for Interrupt IN
			return;
		}
		outpoint = mInterface.getEndpoint(1);
		if (outpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
			// We are looking for Interrupt OUT
			return;
		}
		if (device != null) {
			// The previous connection is released and closed before the new open, so reattaching
			// does not leave the interface claimed twice.
			if(connection!=null)
			{
				try {
					connection.releaseInterface(mInterface);
					connection.close();
					connection=null;
				}catch(Exception eo){
					connection=null;
				}
			}
			connection = usbManager.openDevice(device);
			// A forced claim detaches a kernel driver bound to the interface. If opening or
			// claiming fails, mConnection is cleared so start stays idle.
			if (connection != null && connection.claimInterface(mInterface, true)) {
				mConnection =connection;
				// Four fixed control transfers run with one-second timeouts, and the connected
				// message follows whatever they return.
				byte[] GET_DESCRIPTOR = new byte[514];							
				mConnection.controlTransfer(0x80, 0x06, 0x0303, 0x0904,
						GET_DESCRIPTOR, GET_DESCRIPTOR.length, 1000);
				byte[] GET_REPORT = new byte[64];
				mConnection.controlTransfer(0xA1, 0x01, 0x0346, 0x0000,
						GET_REPORT, GET_REPORT.length, 1000);
				byte[] SET_REPORT = new byte[2];
				SET_REPORT[0] = 0x41;
				SET_REPORT[1] = 0x01;
				mConnection.controlTransfer(0x21, 0x09, 0x0341, 0x0000,
						SET_REPORT, SET_REPORT.length, 1000);
				byte[] SET_REPORT1 = new byte[9];
				SET_REPORT1[0] = 0x50;
				SET_REPORT1[1] = 0x00;
				SET_REPORT1[2] = 0x01;
				SET_REPORT1[3] = (byte) 0xC2;
				SET_REPORT1[4] = 0x00;
				SET_REPORT1[5] = 0x00;
				SET_REPORT1[6] = 0x00;
				SET_REPORT1[7] = 0x03;
				SET_REPORT1[8] = 0x00;
				mConnection.controlTransfer(0x21, 0x09, 0x0350, 0x0000,
						SET_REPORT1, SET_REPORT1.length, 1000);				
				Message msg=new Message();
				msg.what=0;
				handler.sendMessage(msg);
			} else {
				mConnection = null;
			}
		}
	}

	/**
	 * Copies the frame into a new array before posting it as message 3 with its hex text; the copy
	 * matters because the reader clears value right after this call.
	 */
	private void PrintValue(List<Byte> value) {
		Message msg=new Message();
		try {
			byte[] tempbtye=new byte[value.size()];
			for(int i=0;i<value.size();i++)
			{
				tempbtye[i]=value.get(i);
			}
			String data= HexDump.toHexString(tempbtye);
			DataObject temp=new DataObject();
			temp.setData(data);
			temp.setList(tempbtye);
			msg.what=3;
			msg.obj=temp;
			handler.sendMessage(msg);
		}catch (Exception e) {
			msg.what=4;
			msg.obj=e.getMessage();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Sends on endpoint 1 with a one-second timeout and returns bulkTransfer's byte count or its
	 * negative failure value; any exception, such as having no connection yet, yields 0.
	 */
	@SuppressLint("NewApi") public int write(byte[] values) {
		int i=0;
		try {
			i=mConnection.bulkTransfer(outpoint,values , values.length, 1000);
		}catch(Exception ex2)
		{

		}
		return i;
	}
	
	/**
	 * One try covers every step, so an exception in one step skips the steps after it and goes
	 * unreported.
	 */
	public void destory()
	{
		try {
			if (context != null && mUsbReceiver != null) {
				context.unregisterReceiver(mUsbReceiver);
			}
			if (mDemon_thread != null) {
				mDemon_thread.interrupt();
			}
			if (connection != null) {
				connection.releaseInterface(usbDevice.getInterface(0));
				connection.close();
				connection = null;
			}
		}catch(Exception ex)
		{

		}
	}
	
}
