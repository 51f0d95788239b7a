package stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB HID heart-rate dongle (a device, not rebuilt), on Robolectric's USB shadows.
 * attach() plugs in a device with vendor 0x10C4 and product 0xEA60, one HID interface with an
 * interrupt IN and an interrupt OUT endpoint, permission granted. send() puts one packet on the
 * interrupt IN pipe of the connection the app opened: byte 0 counts the bytes that follow, then the
 * 12-byte frame "?? ?? 02 FF HR BAT M0..M5". The app's own reader thread takes it from there.
 * attach() and detach() announce the dongle as the system does; a connection ends when closed or
 * unplugged. It is registered as the UsbManager shadow in src/test/resources/robolectric.properties.
 */
@Implements(UsbManager.class)
public class DongleStandIn extends ShadowUsbManager {
    public static final int VENDOR = 0x10C4;
    public static final int PRODUCT = 0xEA60;
    public static final int PACKET = 64;

    /** The connection the app opened last on the dongle. */
    private static volatile UsbDeviceConnection opened;

    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        if (device.getVendorId() == VENDOR && device.getProductId() == PRODUCT) {
            opened = connection;
        }
        return connection;
    }

    public static UsbDeviceConnection opened() {
        return opened;
    }

    /** Plugs the dongle in with permission granted. */
    public static UsbDevice attach(Context context) {
        opened = null;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 1);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR, PRODUCT, 0, 0, 0,
                "stand-in", "heart-rate dongle", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Unplugs the dongle: the connection the app opened on it ends. */
    public static void detach(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device);
        if (opened != null) {
            ((Connection) Shadow.extract(opened)).end();
        }
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The 12-byte frame for a band: MAC "AA:BB:CC:DD:EE:FF", heart rate and battery level. */
    public static byte[] frame(String mac, int heartRate, int battery) {
        String[] octets = mac.split(":");
        byte[] frame = new byte[12];
        frame[0] = 0x0B;
        frame[1] = 0x01;
        frame[2] = 0x02;
        frame[3] = (byte) 0xFF;
        frame[4] = (byte) heartRate;
        frame[5] = (byte) battery;
        for (int i = 0; i < 6; i++) {
            frame[6 + i] = (byte) Integer.parseInt(octets[i], 16);
        }
        return frame;
    }

    /** Sends one packet with a band's frame once the app opened the dongle (main looper running). */
    public static void send(String mac, int heartRate, int battery) {
        sendPacket(frame(mac, heartRate, battery));
    }

    /** Sends one packet carrying these bytes after the count byte. */
    public static void sendPacket(byte[] payload) {
        byte[] packet = new byte[PACKET];
        packet[0] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 1, payload.length);
        long end = System.currentTimeMillis() + 10000;
        while (opened == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the app never opened the dongle");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        ((Connection) Shadow.extract(opened)).packets.add(packet);
    }

    /**
     * A connection to the dongle: once closed, or the dongle unplugged, the waiting read returns and
     * requestWait answers null, as on a device. Registered in robolectric.properties.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        public volatile boolean released;
        public volatile boolean closed;
        private volatile boolean ended;
        /** Packets on the interrupt IN pipe, not yet read. */
        final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            released = true;
            return super.releaseInterface(intf);
        }

        @Implementation
        protected void close() {
            closed = true;
            end();
        }

        @Implementation
        protected UsbRequest requestWait() {
            return ended ? null : super.requestWait();
        }

        void end() {
            ended = true;
            packets.add(new byte[PACKET]); // wakes the waiting read
        }
    }

    /**
     * On a device, queue(buffer, length) fills the buffer from its start each time, as soon as a
     * packet arrives, so the app's reader reuses one buffer for every packet; Robolectric's shadow
     * writes at the buffer's position, overflows on the second packet and sees a packet only up to a
     * second late. Here the read takes the next packet of its connection. Registered in
     * robolectric.properties.
     */
    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        private Connection connection;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = Shadow.extract(connection);
            return super.initialize(connection, endpoint);
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            buffer.clear();
            boolean interrupted = false;
            while (true) {
                try {
                    buffer.put(connection.packets.take(), 0, length);
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    return true;
                } catch (InterruptedException e) {
                    interrupted = true; // as on a device, the wait goes on and the thread stays interrupted
                }
            }
        }
    }
}
