// A stand-in for a BLE multimeter, because these machines have no such device: it plays the
// meter's side of the link through Robolectric's Bluetooth shadows, for tests and tries.
package standin;

import static com.bradario.Multimeter.ble.BluetoothleGattAttributes.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.bradario.Multimeter.ble.command.HexCmds;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * new StandInMeter(address, name, series, battery, fwA, fwB, fwC, flashFlag) lists the meter as a
 * bonded device and answers the app's connectGatt for its address. send(frame) notifies a reading
 * once the app has written READ's client configuration descriptor;
 * records/date/interval are what it dumps from flash; keys, dates, recordCmds, stops and renames
 * keep what the app sent; wrongReply makes it fail the identity handshake. It sends nothing once
 * the app has closed the link.
 */
public class StandInMeter {
	public final BluetoothDevice device;
	public final byte[] info;
	public boolean wrongReply;
	public byte[] records = new byte[0];
	public byte[] date = new byte[8];
	public int interval;
	public final List<byte[]> keys = new ArrayList<byte[]>(), dates = new ArrayList<byte[]>(),
			recordCmds = new ArrayList<byte[]>(), stops = new ArrayList<byte[]>(),
			renames = new ArrayList<byte[]>();
	public BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic read;
	private boolean notifying;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final HexCmds cmds = new HexCmds();

	private static final String S1 = "zyx0wv1uts2rq3pon4ml5kji6hg7fed8cb9a";
	private static final String S2 = "ab9cde8fg7hij6kl5mno4pq3rst2uv1wxy0z";
	private static final int[] OFF = { 200, 100, 50, 20, 10, 5 };

	public StandInMeter(String address, String name, byte... info) {
		this.info = info;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		shadowOf(device).setGattConnectionInterceptor(this::serve);
	}

	private static BluetoothGattCharacteristic chara(BluetoothGattService s, String uuid, int props) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), props, 0);
		s.addCharacteristic(c);
		return c;
	}

	private void serve(final BluetoothGatt g) {
		BluetoothGattService s = new BluetoothGattService(UUID.fromString(BM35_BLE_SERVICE_READ),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		read = chara(s, BM35_BLE_SERVICE_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
		chara(s, BM35_BLE_SERVICE_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
		chara(s, BM35_BLE_SERVICE_SECURE, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE);
		chara(s, BM35_BLE_SERVICE_INFO, BluetoothGattCharacteristic.PROPERTY_READ).setValue(info);
		shadowOf(g).addDiscoverableService(s);
		gatt = g;
		app = shadowOf(g).getGattCallback();
		final BluetoothGattCallback to = app;
		shadowOf(g).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				if (state == BluetoothProfile.STATE_CONNECTED)	// the app reports its own disconnect
					to.onConnectionStateChange(g, status, state);
			}
			@Override
			public void onServicesDiscovered(final BluetoothGatt g, final int status) {
				main.post(() -> to.onServicesDiscovered(g, status));
			}
			@Override
			public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
				main.post(() -> to.onCharacteristicRead(g, c, status));	// a reply comes after the read returns
			}
			@Override
			public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
				notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue());
				main.post(() -> to.onDescriptorWrite(g, d, status));
			}
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				received(c);
				to.onCharacteristicWrite(g, c, status);
			}
		});
		// a phone reports the link after connectGatt has returned
		main.post(() -> shadowOf(g).notifyConnection(device.getAddress()));
	}

	/** The meter's side of a write: keeps it, and sets what the next read of SECURE returns. */
	private void received(BluetoothGattCharacteristic c) {
		byte[] v = c.getValue();
		String uuid = c.getUuid().toString();
		if (uuid.equals(BM35_BLE_SERVICE_WRITE)) {
			keys.add(v);
			return;
		}
		if (!uuid.equals(BM35_BLE_SERVICE_SECURE))
			return;
		byte op = v[0];
		if (op == cmds.getReadLen()[0])
			c.setValue(le4(dump(fwVersion() >= 12).length - 40));
		else if (op == cmds.getReadCmd()[0] || op == cmds.getRead1Cmd()[0]) {
			sendFrom(dump(op == cmds.getRead1Cmd()[0]), 0);
		} else if (op == cmds.getDateCmd()[0])
			dates.add(v);
		else if (op == cmds.getRecordCmd(0, 0)[0])
			recordCmds.add(v);
		else if (op == cmds.getStopRecordCmd()[0])
			stops.add(v);
		else if (op == cmds.getRenameStringBytes("")[0])
			renames.add(v);
		else
			c.setValue(reply(v));
	}

	/** Notifies the dump 20 bytes at a time, each after the app has handled the one before. */
	private void sendFrom(final byte[] d, final int o) {
		main.post(() -> {
			send(Arrays.copyOfRange(d, o, Math.min(o + 20, d.length)));
			if (o + 20 < d.length)
				sendFrom(d, o + 20);
		});
	}

	/** The identity reply: MD5 of the text the challenge's indices pick from the two alphabets. */
	private byte[] reply(byte[] w) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 6; i++)
			text.append((i < 3 ? S1 : S2).charAt((w[i] - OFF[i]) & 0xFF));
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("US-ASCII"));
			if (wrongReply)
				md5[0] ^= 1;
			return md5;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private int fwVersion() {
		return info[2] * 100 + info[3] * 10 + info[4];
	}

	private static byte[] le4(int n) {
		return new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) };
	}

	/** 10 x FF FF, [date 8 bytes, interval LE4], length LE4, the records, 10 x FF FF. */
	private byte[] dump(boolean withDate) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] mark = new byte[20];
		Arrays.fill(mark, (byte) 0xFF);
		out.write(mark, 0, 20);
		if (withDate) {
			out.write(date, 0, 8);
			out.write(le4(interval), 0, 4);
		}
		out.write(le4(records.length), 0, 4);
		out.write(records, 0, records.length);
		out.write(mark, 0, 20);
		return out.toByteArray();
	}

	/** Notifies a reading frame (or any bytes) on READ, once the app has enabled notifications. */
	public void send(byte[] frame) {
		// The frame reaches the app on the caller's thread before send returns, unlike Android,
		// which delivers onCharacteristicChanged later on a binder thread.
		if (!shadowOf(gatt).isConnected() || !notifying)
			return;
		read.setValue(frame);
		app.onCharacteristicChanged(gatt, read);
	}
}
