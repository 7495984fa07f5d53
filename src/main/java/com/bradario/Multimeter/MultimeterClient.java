/*
 * Decodes multimeter byte streams into MultimeterReceivedData readings for one device address;
 * subclasses supply the transport through connect, disconnect, close, cwrite and sendCommand.
 * Three real-time decoders handle three frame layouts: 14-byte ASCII frames (B35), 14-byte
 * segment-bit frames (B33) and 6-byte gear/status/value frames (common). Each decoder appends a
 * reading to mDataList and broadcasts it as an Intent. All three share one carry buffer
 * (mDataLeft) that holds the unfinished tail of a call until the next call. The B35 and common
 * decoders also share a CTimer and the static IntervalTime, which throttle how many readings are
 * kept. Flash transfers use a separate carry and a marker-counting state machine, and their
 * storage and saving are handed to an OfflineDataModelVariant.
 */
package com.bradario.Multimeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.bradario.Multimeter.control.PreferenceControl;
import com.bradario.Multimeter.model.data.FuncUnit;
import com.bradario.Multimeter.model.data.OfflineDataModelVariant;
import com.bradario.Multimeter.model.data.RateUnit;
import static com.bradario.Multimeter.tools.ByteTool.twoBytesToShort;
import com.bradario.Multimeter.tools.widgets.CTimer;
import com.brinodex.MultimeterBLE.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Identity is the device address: equals and hashCode both use mAddress, so two clients for the
 * same device compare equal.
 */
public abstract class MultimeterClient {
	/**
	 * Static, so every constructor call replaces it and all instances use the context of the most
	 * recently created client.
	 */
	protected static Context mContext = null;
	/**
	 * While false, MSG_DEBUG prints nothing.
	 */
	protected static final boolean Debug = false;
	/**
	 * Be used to troubleshooting
	 */
	protected static final boolean Info = true;
	/**
	 * Used both as the log tag and inside each message text.
	 */
	protected String TAG = "MultimeterClient";
	protected String mAddress;
	protected int mState = STATE_DISCONNECTED;
	protected int mTransmitState = STATE_TRANSMIT_REAL_TIME;
	/**
	 * Shared by handleReceivedData_B35 and handleReceivedData_common, which stop and measure it on
	 * every frame and restart it only when they keep a reading.
	 */
	protected CTimer timer = new CTimer();
	/**
	 * Static, so one setting throttles every client; a reading is kept when the measured time is
	 * at least this value.
	 */
	private static int IntervalTime = 0;

	// Status bits of the common protocol, highest bit first
	public enum Status {
		VBAR(13), LPF1(12), LPF0(11), UL(10), PMAX(9), PMIN(8), RMR(7), OL(6), MAX(5), MIN(
				4), Bat(3), AUTO(2), REL(1), HOLD(0);

		private boolean on = false;
		private int order = -1;

		Status(int code) {
			this.order = code;
		}
	}

	/**
	 * Stores the context in the shared static field and builds the offline model around this
	 * client, so flash lists and files belong to this instance.
	 */
	public MultimeterClient(Context context, String address) {
		mContext = context;
		mAddress = address;
		mState = STATE_DISCONNECTED;
		mDataList = new ArrayList<MultimeterReceivedData>();
		offlineDataModel = new OfflineDataModelVariant(this, mContext);
	}

	/**
	 * @param time minimum interval between two accepted readings
	 */
	public static void setIntervalTime(final int time) {
		IntervalTime = time;
	}

	/** Print Debug message */
	protected void MSG_DEBUG(String msg) {
		if (Debug) {
			Log.d(TAG, "[ Multimeter ][ " + TAG + " ] :: Debug :: " + msg);
		}
	}

	/** Print Error message */
	protected void MSG_ERROR(String msg) {
		// Unlike MSG_DEBUG and MSG_INFO, this logs regardless of any flag.
		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
	}

	/** Print Information */
	protected void MSG_INFO(String msg) {
		if (Info) {
			Log.i(TAG, "[ " + TAG + " ] $$$:: " + msg);
		}
	}

	/** Connect to drive, when completed, return value true */
	public abstract boolean connect();

	/** Disconnect from device and release resource */
	public abstract boolean disconnect();

	/** Disconnect from the device while resource release */
	protected abstract void close();

	@Override
	public boolean equals(Object client) {
		// mAddress must be non-null, because it is dereferenced directly; hashCode has the same
		// requirement.
		if (client instanceof MultimeterClient && mAddress.equals(((MultimeterClient) client).getAddress())) {
			return true;
		}
		return false;
	}

	/** Write to device */
	public abstract boolean cwrite(byte[] data);

	/** Set Client State **/
	public void setState(int newState) {
		MSG_DEBUG("setState, newState = " + newState);
		mState = newState;
	}

	public int getState() {
		return mState;
	}

	/**
	 * The value is stored whatever it is, but only the two STATE_TRANSMIT constants produce a
	 * console line.
	 */
	public void setTransmitState(int newState) {
		mTransmitState = newState;
		switch (newState) {
		case STATE_TRANSMIT_REAL_TIME:
			System.err.println("setTransmitState:REAL_TIME");
			break;
		case STATE_TRANSMIT_FLASH:
			System.err.println("setTransmitState:FLASH");
			break;
		}
	}

	/**
	 * handleReceivedData_flash switches the state back to real-time when a flash transfer ends, so
	 * this turns false at that point.
	 */
	public boolean isOnFlashTransmit() {
		return (mTransmitState == STATE_TRANSMIT_FLASH);
	}

	/** return client address */
	public String getAddress() {
		return mAddress;
	}

	/** Client state */
	public static final int STATE_DISCONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/** Connect to the client's reason */
	public static final int REASON_CONNECT_SUCCESS = 1;
	public static final int REASON_CONNECT_FAIL = 2;
	public static final int REASON_CONNECTION_LOST = 3;
	public static final int REASON_DEVICE_UNAUTHORIZE = 4;
	public static final int REASON_SWITCH_PAGE = 5;
	public static final int REASON_SERIES_UNAUTHORIZE = 6;

	/**
	 * Every kept real-time reading is appended here, and its Index is the list size at insertion,
	 * so indexes run 0, 1, 2 and so on until the list is cleared.
	 */
	protected List<MultimeterReceivedData> mDataList;

	public List<MultimeterReceivedData> getReceivedData() {
		// Returns the live list object itself, so a caller's changes act on the client's stored
		// readings.
		return mDataList;
	}

	public void clearReceivedData() {
		MSG_DEBUG("clearReceivedData");
		mDataList.clear();
	}

	public void saveReceivedData() {
		// An empty or null list writes no file.
		if (mDataList == null || mDataList.size() == 0)
			return;

		MSG_DEBUG("saveReceivedData, DataSize: " + mDataList.size());

		FileOutputStream output = null;
		OutputStreamWriter doutput;
		// The timestamp becomes part of the file name, which takes the form
		// deviceName_yyMMdd_kkmmss.csv in the external storage root.
		CharSequence date = DateFormat.format("yyMMdd_kkmmss",
				System.currentTimeMillis());
		// The device name comes from PreferenceControl for the BluetoothDevice looked up by this
		// client's address; getClientDeviceName repeats the same lookup.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = btAdapter.getRemoteDevice(getAddress());
		String clientString = PreferenceControl.getDeviceName(mContext, device);
		String subfix = ".csv";

		MSG_DEBUG("saveReceivedData @ " + clientString + "_" + date.toString()
				+ subfix);

		try {
			File file = new File(Environment.getExternalStorageDirectory(),
					clientString + "_" + date.toString() + subfix);

			output = new FileOutputStream(file);
			// The file is written in UTF-16; each row holds index, Func, ValueString, Unit, Time
			// and Date, separated by a comma and a tab and ended with CRLF.
			doutput = new OutputStreamWriter(output, "utf-16");

			for (int i = 0; i < mDataList.size(); i++) {
				MultimeterReceivedData data = mDataList.get(i);
				doutput.write(i + ",\t" + data.Func + ",\t" + data.ValueString
						+ ",\t" + data.Unit + ",\t" + data.Time + ",\t"
						+ data.Date + "\r\n");
			}
			// The writer is closed before the underlying stream, so buffered characters are
			// flushed into the file first.
			doutput.close();
			output.close();
		} catch (FileNotFoundException e) {
			MSG_ERROR("Create file: " + clientString + "_" + date.toString()
					+ subfix + " fail");
			// If the file cannot be created, output is still null, so nothing is closed and the
			// list is kept.
			return;
		} catch (IOException e) {
			MSG_ERROR("Write file: " + clientString + "_" + date.toString()
					+ subfix + "  fail");
			// On a write failure the stream is closed quietly and the method returns before the
			// list is cleared, so the readings stay available for another attempt.
			try { output.close(); } catch (IOException x) { }
			return;
		}

		// The list is cleared only after a successful write.
		mDataList.clear();
	}

	@Override
	public int hashCode() {
		// Matches equals, so clients for one address fall into the same hash bucket.
		return mAddress.hashCode();
	}

	@SuppressWarnings("unused")
	private void dumpData(byte[] data, int datalength) {
		try {
			File file = new File(Environment.getExternalStorageDirectory(),
					"temp.dat");
			if (!file.exists()) {
				file.createNewFile();
			}

			FileOutputStream output = new FileOutputStream(file, true);
			output.write(data, 0, datalength);
			output.close();
		} catch (FileNotFoundException e) {
			MSG_ERROR("Create file fail");
		} catch (IOException e) {
			MSG_ERROR("Write file fail");
		}
	}

	/**
	 * Frame size in bytes for both the B35 and B33 decoders; the common decoder uses 6-byte
	 * frames.
	 */
	private static final int ONE_DATA_LENGTH = 14;
	private static final int COMMON_ONE_DATA_LENGTH = 6;
	/**
	 * Values for result in the decoders; only handleReceivedData_B35 sets them.
	 */
	private static final int ERROR_NONE = 0;
	private static final int ERROR_INCORRECT_SIGN_BYTE = 1;
	private static final int ERROR_INCORRECT_SPACE_BYTE = 2;
	private static final int ERROR_INCORRECT_EOF_BYTE = 3;
	private static final int ERROR_INCORRECT_ENTER_BYTE = 4;

	/**
	 * Each mask is tested against one particular status byte, so equal values do not clash:
	 * BIT_MAX and BIT_AUTO are both 1 << 5, but one is read from bytes2 and the other from bytes1.
	 */
	private static final int BIT_REL = 1 << 2;
	private static final int BIT_HOLD = 1 << 1;

	private static final int BIT_MIN = 1 << 4;
	private static final int BIT_MAX = 1 << 5;
	private static final int BIT_AUTO = 1 << 5;
	private static final int BIT_DC = 1 << 4;
	private static final int BIT_AC = 1 << 3;
	private static final int BIT_BAT = 1 << 2;

	private static final int BIT_FAHRENHEIT = 1 << 0;
	private static final int BIT_CENTIGRADE = 1 << 1;
	private static final int BIT_PERCENT = 1 << 1;
	private static final int BIT_OHM = 1 << 5;
	private static final int BIT_DIODE = 1 << 2;
	private static final int BIT_HFE = 1 << 4;
	private static final int BIT_BEEP = 1 << 3;
	private static final int BIT_HZ = 1 << 3;
	private static final int BIT_FARAD = 1 << 2;
	private static final int BIT_BPN = 1 << 0;
	private static final int BIT_Z3 = 1 << 0;
	private static final int BIT_Z4 = 1 << 0;
	private static final int BIT_APO = 1 << 3;

	private static final int BIT_KILO = 1 << 5;
	private static final int BIT_MILLION = 1 << 4;
	private static final int BIT_VOLT = 1 << 7;
	private static final int BIT_AMP = 1 << 6;
	private static final int BIT_MICRO = 1 << 7;
	private static final int BIT_MILLI = 1 << 6;
	private static final int BIT_NANO = 1 << 1;

	/**
	 * BIT_Z1 and BIT_Z2 are read from two bytes: in bytes3 they select the micro and milli
	 * prefixes, and in bytes4 they select voltage and current functions.
	 */
	private static final int BIT_Z1 = 1 << 7;
	private static final int BIT_Z2 = 1 << 6;

	/**
	 * Packs the address and each reading field into extras on a fixed action string; receivers
	 * match on that action and those extra keys.
	 */
	private void sendDataBrocast(MultimeterClient client,
			MultimeterReceivedData receivedData) {
		Intent intent = new Intent("com.bradario.Multimeter.MultimeterClient.action_data_received");
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", client.getAddress());
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_INDEX",
				receivedData.Index);
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_MODE",
				receivedData.Mode);
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_FUNC",
				receivedData.Func);
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_SOURCE",
				receivedData.SourceData);
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_VALUESTRING",
				receivedData.ValueString);
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_UNIT",
				receivedData.Unit);
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_VALUE",
				receivedData.Value);
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_TIME",
				receivedData.Time);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Carry shared by the B35, B33 and common decoders: whichever of them runs next prepends the
	 * tail left by the previous call.
	 */
	private byte[] mDataLeft; 
	private int mDataLeftLength = 0;

	/**
	 * Each frame is a sign byte '+' or '-', four ASCII digits, a space, a decimal-point byte, four
	 * status bytes, one reserved byte, then CR and LF, for 14 bytes in all.
	 */
	protected void handleReceivedData_B35(MultimeterClient client, byte[] data, int datalength) {
		// Invalid arguments leave both the carry and the list untouched.
		if (client == null || data == null || datalength <= 0) {
			MSG_ERROR("handleReceivedData, Invalid argument");
			return;
		}

		if (client instanceof BluetoothLeClient)
			BluetoothAdapter.getDefaultAdapter().getRemoteDevice(client.getAddress());

		// The combined buffer is sized exactly to carry plus new bytes, so tmp.length equals the
		// starting leftlength.
		ByteBuffer buffer = ByteBuffer.allocate(mDataLeftLength + datalength);
		if (mDataLeftLength > 0 && mDataLeft != null) {
			buffer.put(mDataLeft);
		}
		buffer.put(data, 0, datalength);

		byte[] tmp = buffer.array();

		int i = 0, result = 0, leftlength = 0;
		ByteBuffer temp;

		// Counts unconsumed bytes; a frame is decoded only when a whole 14 bytes remain, and i
		// always points at the first byte of the next frame.
		leftlength = mDataLeftLength + datalength;
		while (leftlength >= ONE_DATA_LENGTH) {

			boolean negative = false;
			StringBuilder builder = new StringBuilder();
			/** Part I: sign character **/
			if (tmp[i] == '+') {
				/** positive value **/
				negative = false;
			} else if (tmp[i] == '-') {
				/** negative value **/
				negative = true;
			} else {
				MSG_ERROR("handleReceivedData, Unexpected sign byte: " + tmp[i]);
				// Setting result makes the method return after the loop without running the final
				// carry logic, so the resync carry built below is what the next call sees.
				result = ERROR_INCORRECT_SIGN_BYTE;
				/** Resave left data **/
				mDataLeft = null;
				mDataLeftLength = 0;

				// On a bad sign byte, the combined buffer is searched from that byte on for a '+'
				// or '-', and the bytes from there on become the carry, decoded on the next call.
				// If none is found, the carry stays empty.
				int m = i;
				int len = tmp.length;
				while (m < len) {
					if (tmp[m] == '+' || tmp[m] == '-') {
						temp = ByteBuffer.allocate(len - m);
						temp.put(tmp, m, len - m);
						mDataLeft = temp.array();
						mDataLeftLength = len - m;
						MSG_ERROR("@@@@@handleReceivedData, Resave[" + m + "],"
								+ tmp[m] + "tmplen:" + temp.position());
						break;
					}
					m++;
				}
				// Leaves the loop at once; any frames after the bad byte are decoded on the next
				// call, starting from the saved sign byte.
				break;
			}

			/** Part II: Floating Point digits **/
			i++;
			double DATA = 0;
			String DataString = "";

			// Each digit is its byte minus '0'; the bytes are not checked to be digits.
			int cNum1 = tmp[i++];
			int cNum2 = tmp[i++];
			int cNum3 = tmp[i++];
			int cNum4 = tmp[i++];

			/** Part III: space character **/
			if (tmp[i] == ' ') {
				i++;
			} else {
				MSG_ERROR("handleReceivedData, Unexpected space byte: "
						+ tmp[i]);
				// Unlike a bad sign byte, a bad separator drops the carry and every remaining byte
				// of this buffer, so decoding restarts cleanly with the next call's data.
				result = ERROR_INCORRECT_SPACE_BYTE;
				/** Resave left data **/
				mDataLeft = null;
				mDataLeftLength = 0;
				break;
			}

			// Point byte '1' gives d.ddd, '2' gives dd.dd, '4' gives ddd.d, and any other value
			// gives a whole number; for example, digits 1 2 3 4 with '2' give 1*10 + 2 + 0.3 +
			// 0.04 = 12.34 and the text "12.34".
			int pointByte = tmp[i]; 
			/** Part IV: Calculate digit value **/
			if (tmp[i] == '1') {
				DATA = ((cNum1 - '0') + (cNum2 - '0') * 0.1 + (cNum3 - '0')
						* 0.01 + (cNum4 - '0') * 0.001);
				builder.append((cNum1 - '0'));
				builder.append(".");
				builder.append((cNum2 - '0'));
				builder.append((cNum3 - '0'));
				builder.append((cNum4 - '0'));
			} else if (tmp[i] == '2') {
				DATA = ((cNum1 - '0') * 10 + (cNum2 - '0') + (cNum3 - '0')
						* 0.1 + (cNum4 - '0') * 0.01);
				builder.append((cNum1 - '0'));
				builder.append((cNum2 - '0'));
				builder.append(".");
				builder.append((cNum3 - '0'));
				builder.append((cNum4 - '0'));
			} else if (tmp[i] == '4') {
				DATA = ((cNum1 - '0') * 100 + (cNum2 - '0') * 10
						+ (cNum3 - '0') + (cNum4 - '0') * 0.1);
				builder.append((cNum1 - '0'));
				builder.append((cNum2 - '0'));
				builder.append((cNum3 - '0'));
				builder.append(".");
				builder.append((cNum4 - '0'));
			} else {
				DATA = ((cNum1 - '0') * 1000 + (cNum2 - '0') * 100
						+ (cNum3 - '0') * 10 + (cNum4 - '0'));
				builder.append((cNum1 - '0'));
				builder.append((cNum2 - '0'));
				builder.append((cNum3 - '0'));
				builder.append((cNum4 - '0'));
			}
			DataString = builder.toString();
			String SignString = "";
			if (negative == true) {
				// The sign is applied to the number here but kept apart as SignString, so an
				// over-range result can drop it.
				DATA = DATA * (-1);
				SignString = "-";
			} else {
				SignString = "";
			}

			/** Part V: status bytes **/
			i++;
			// The status flags are read before the line-end check, but they are used only if CR
			// and LF follow.
			byte bytes1 = tmp[i++];
			byte bytes2 = tmp[i++];
			byte bytes3 = tmp[i++];
			byte bytes4 = tmp[i++];
			// one reserved byte follows the status bytes
			i++;

			/** Part VI: line end **/
			if (tmp[i] != '\r') {
				MSG_ERROR("handleReceivedData, Unexpected EOF byte: " + tmp[i]);
				result = ERROR_INCORRECT_EOF_BYTE;
				// A bad CR or LF also drops the carry and the rest of the buffer, like a bad
				// separator.
				mDataLeft = null;
				mDataLeftLength = 0;
				break;
			}
			i++;
			if (tmp[i] != '\n') {
				MSG_ERROR("handleReceivedData, Unexpected ENTER byte: " + tmp[i]);
				result = ERROR_INCORRECT_ENTER_BYTE;
				mDataLeft = null;
				mDataLeftLength = 0;
				break;
			}
			// i now points just past LF, which is where the next frame begins.
			i++;

			String ModeString = "Null";
			String FuncString = "Null";
			String Unit1String = "";
			String Unit2String = "";

			/** Mode type **/
			if ((bytes1 & BIT_AUTO) != 0 && (bytes1 & BIT_HOLD) != 0) {
				// AUTO takes priority: REL is reported only with AUTO off, and then it hides HOLD;
				// MAX and MIN from bytes2 are considered only when none of the bytes1 modes apply.
				ModeString = "AUTO,H";
			} else if ((bytes1 & BIT_AUTO) != 0) {
				ModeString = "AUTO";
			} else if ((bytes1 & BIT_REL) != 0) {
				ModeString = "REL";
			} else if ((bytes1 & BIT_HOLD) != 0) {
				ModeString = "HOLD";
			} else {
				if ((bytes2 & BIT_MAX) != 0) {
					ModeString = "MAX";
				} else if ((bytes2 & BIT_MIN) != 0) {
					ModeString = "MIN";
				} else if ((bytes1 & BIT_AUTO) == 0) {
					ModeString = "MANUAL";
				}
				 else {
					ModeString = "Null";
				}
			}

			/**
			 * func type
			 */
			if ((bytes1 & BIT_DC) != 0) {
				// With DC set, bytes4 chooses voltage (Z1) or current (Z2), and bytes3 chooses
				// milli, or micro for current; a DC flag with neither leaves FuncString as "Null".
				// The AC branch below follows the same layout.
				if ((bytes4 & BIT_Z1) != 0) {
					/** DCV **/
					if ((bytes3 & BIT_MILLI) != 0) {
						FuncString = "DCmV";
					} else {
						FuncString = "DCV-";
					}
				} else if ((bytes4 & BIT_Z2) != 0) {
					if ((bytes3 & BIT_MILLI) != 0) {
						FuncString = "DCmA";
					} else {
						if ((bytes3 & BIT_Z1) != 0) {
							FuncString = "DC"
									+ mContext.getString(R.string.unit_micro)
									+ "A"; /** DCuA **/
						} else {
							FuncString = "DCA-"; /** DCA **/
						}
					}

				}

			} else if ((bytes1 & BIT_AC) != 0) {
				if ((bytes4 & BIT_Z1) != 0) {
					if ((bytes3 & BIT_MILLI) != 0) {
						FuncString = "ACmV";
					} else {
						FuncString = "ACV~"; /** ACV **/
					}
				} else if ((bytes4 & BIT_Z2) != 0) {
					if ((bytes3 & BIT_MILLI) != 0) {
						FuncString = "ACmA";
					} else {
						if ((bytes3 & BIT_Z1) != 0) {
							FuncString = "AC"
									+ mContext.getString(R.string.unit_micro)
									+ "A";
						} else {
							FuncString = "ACA~";
						}
					}

				}

			} else {
				// When neither DC nor AC is set, the first matching flag wins, so the order
				// matters: current, Hz, capacitance, diode, beep, duty, hFE, temperature, then
				// ohms.
				if ((bytes4 & BIT_Z2) != 0) {
					if ((bytes3 & BIT_Z1) != 0) {
						FuncString = "CUR" + mContext.getString(R.string.unit_micro);
					} else {
						FuncString = "CUR"; /** CUR **/
					}
				} else if ((bytes4 & BIT_HZ) != 0) {
					FuncString = "Hz";
				} else if ((bytes4 & BIT_FARAD) != 0) {
					FuncString = "CAP";
				} else if ((bytes3 & BIT_DIODE) != 0) {
					FuncString = "DIO";
				} else if ((bytes3 & BIT_BEEP) != 0) {
					FuncString = "BEEP";
				} else if ((bytes3 & BIT_PERCENT) != 0) {
					FuncString = "DUT";
				} else if ((bytes4 & BIT_HFE) != 0) {
					FuncString = "hFE";
				} else if ((bytes4 & BIT_CENTIGRADE) != 0
						|| (bytes4 & BIT_FAHRENHEIT) != 0) {
					FuncString = "TEMP";
				} else if ((bytes4 & BIT_OHM) != 0) {
					FuncString = "RES";
				} else {
					FuncString = "Null";
				}
			}

			// Only one prefix is taken, checked as nano (bytes2), then micro, milli, kilo and mega
			// (bytes3).
			if ((bytes2 & BIT_NANO) != 0) {
				Unit1String = mContext.getString(R.string.unit_nano);/** Nano (n) **/
			} else if ((bytes3 & BIT_Z1) != 0) {
				Unit1String = mContext.getString(R.string.unit_micro);/** Micro (u) **/
			} else if ((bytes3 & BIT_Z2) != 0) {
				Unit1String = mContext.getString(R.string.unit_milli);/** Milli (m) **/
			} else if ((bytes3 & BIT_KILO) != 0) {
				Unit1String = mContext.getString(R.string.unit_kilo);/** Kilo (K) **/
			} else if ((bytes3 & BIT_MILLION) != 0) {
				Unit1String = mContext.getString(R.string.unit_million);/** Million (M) **/
			} else {
				Unit1String = "";
			}

			// If nothing matches, Unit2String becomes the text "Null", which is appended after any
			// prefix.
			if ((bytes4 & BIT_VOLT) != 0) {
				Unit2String = mContext.getString(R.string.unit_volt);/** Volt (V) **/
			} else if ((bytes4 & BIT_AMP) != 0) {
				Unit2String = mContext.getString(R.string.unit_ampere);/** Ampere (A) **/
			} else if ((bytes4 & BIT_OHM) != 0) {
				Unit2String = mContext.getString(R.string.unit_ohm);/** Ohm **/
			} else if ((bytes4 & BIT_HFE) != 0) {
				Unit2String = mContext.getString(R.string.unit_hFE);/** Beta **/
			} else if ((bytes4 & BIT_HZ) != 0) {
				Unit2String = mContext.getString(R.string.unit_Hz);/** Hz **/
			} else if ((bytes4 & BIT_FARAD) != 0) {
				Unit2String = mContext.getString(R.string.unit_farad);/** F **/
			} else if ((bytes4 & BIT_CENTIGRADE) != 0) {
				Unit2String = mContext.getString(R.string.unit_centigrade);/** °C */
			} else if ((bytes4 & BIT_FAHRENHEIT) != 0) {
				Unit2String = mContext.getString(R.string.unit_fahrenheit);/** °F */
			} else if ((bytes3 & BIT_PERCENT) != 0) {
				Unit2String = mContext.getString(R.string.unit_percent);/** 百分比 */
			} else {
				Unit2String = "Null";
			}

			/** Over range **/
			boolean limit = false;
			// In ohms the cap follows the point byte: 6, 60, 600 or 6000. For example, point '2'
			// with 61.20 gives DATA 60.0 and the text "OL". Only values above the cap are clamped,
			// so negative readings never are.
			if ((bytes4 & BIT_OHM) != 0) { // x Ω
				if (pointByte == '1') {
					if (DATA > 6.0) {
						DATA = 6.0;
						limit = true;
					}
				} else if (pointByte == '2') { // xx Ω
					if (DATA > 60.0) {
						DATA = 60.0;
						limit = true;
					}
				} else if (pointByte == '4') { // xxx Ω
					if (DATA > 600.0) {
						DATA = 600.0;
						limit = true;
					}
				} else { // xxxx Ω
					if (DATA > 6000.0) {
						DATA = 6000.0;
						limit = true;
					}
				}
			}
			// Continuity readings are capped at 60 and diode readings at 6, whatever the point
			// byte; if several flags are set, every cap that applies is checked in turn.
			if ((bytes3 & BIT_BEEP) != 0) { // continuity
				if (DATA > 60.0) {
					DATA = 60.0;
					limit = true;
				}
			}
			if ((bytes3 & BIT_DIODE) != 0) { // diode
				if (DATA > 6.0) {
					DATA = 6.0;
					limit = true;
				}
			}
			// The text becomes "OL" without a sign, while Value keeps the clamped number, for
			// example 60.0.
			if (limit) {
				SignString = "";
				DataString = "OL";
			}
			long tmpt;
			// Frames that fail the IntervalTime test are still consumed, because leftlength is
			// reduced below, but they are neither stored nor broadcast.
			timer.stop();
			tmpt = timer.measure();
			if (tmpt >= IntervalTime) {
				// restart
				timer.start();
				MultimeterReceivedData receivedData = new MultimeterReceivedData();
				ByteBuffer source = ByteBuffer.allocate(ONE_DATA_LENGTH);
				// i is already past the frame's LF, so i - 14 is the frame's sign byte; the raw 14
				// bytes are copied into the reading.
				source.put(tmp, i - ONE_DATA_LENGTH, ONE_DATA_LENGTH);

				receivedData.SourceData = source.array();
				receivedData.SourceDataLength = ONE_DATA_LENGTH;
				receivedData.Index = mDataList.size();
				receivedData.Mode = ModeString;
				receivedData.Func = FuncString;
				receivedData.ValueString = SignString + DataString;
				receivedData.Unit = Unit1String + Unit2String;
				// Only this decoder passes the value through unifiedUnit; the B33 and common
				// decoders store DATA as it is.
				receivedData.Value = unifiedUnit(DATA, receivedData.Unit);
				mDataList.add(receivedData);

				sendDataBrocast(client, receivedData);
			}
			leftlength -= ONE_DATA_LENGTH;

		}
		if (result != ERROR_NONE) {
			MSG_ERROR("handleReceivedData, Parse received data fail, result = "
					+ result);
			return;
		}

		// Fewer than 14 bytes remain, so they become the carry that the next call prepends.
		if (leftlength > 0) {

			temp = ByteBuffer.allocate(leftlength);
			temp.put(tmp, i, leftlength);
			mDataLeft = temp.array();
			mDataLeftLength = leftlength;
		} else {
			mDataLeft = null;
			mDataLeftLength = 0;
		}
	}
	/**
	 * Looks up the device name the same way saveReceivedData builds its file name.
	 */
	public String getClientDeviceName(){
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = btAdapter.getRemoteDevice(getAddress());
		String clientString = PreferenceControl.getDeviceName(mContext, device);
		return clientString;
	}
	
    /**
     * The unit text comes from string resources and is compared case-insensitively with fixed
     * strings. The first group is rounded to 5 decimals with HALF_DOWN, after an exact BigDecimal
     * conversion of the double. The second group is multiplied by 1000, so 1.234 with unit "A"
     * becomes 1234.0. Any other unit is returned unchanged.
     */
    private double unifiedUnit(double oValue,String unit){
		double unifyValue = oValue;
		if(unit.equalsIgnoreCase("mV")||unit.equalsIgnoreCase("\u03bcA")||unit.equalsIgnoreCase("\u03a9")||unit.equalsIgnoreCase("nF")||unit.equalsIgnoreCase("Hz")){
			BigDecimal df =  new BigDecimal(oValue);
			unifyValue=df.setScale(5,BigDecimal.ROUND_HALF_DOWN).doubleValue();
		}else if((unit.equalsIgnoreCase("A"))||(unit.equalsIgnoreCase("M\u03a9"))||(unit.equalsIgnoreCase("MHz"))){
			unifyValue=oValue*1000;
		}
		return unifyValue;
	}

	/**
	 * Frames are cut at fixed 14-byte offsets and no marker byte is checked, so frame boundaries
	 * rest entirely on the carry kept between calls.
	 */
	protected void handleReceivedData_B33(MultimeterClient client, byte[] data,
			int datalength) {
		if (client == null || data == null || datalength <= 0) {
			MSG_ERROR("handleReceivedData, Invalid argument");
			return;
		}

		// One spare byte is allocated after the data; leftlength does not count it, so it is never
		// decoded or carried.
		ByteBuffer buffer = ByteBuffer.allocate(mDataLeftLength + datalength + 1);
		if (mDataLeftLength > 0 && mDataLeft != null) {
			buffer.put(mDataLeft);
		}
		buffer.put(data, 0, datalength);

		byte[] all = buffer.array();

		int i = 0, result = 0, leftlength = 0;
		ByteBuffer temp;
		MultimeterDataCell multi = new MultimeterDataCell();

		leftlength = mDataLeftLength + datalength; 
		while (leftlength >= ONE_DATA_LENGTH) {
			// Each pass decodes the frame that starts at i, with a fresh cell.
			byte[] buff = Arrays.copyOfRange(all, i, i + ONE_DATA_LENGTH);
			multi = new MultimeterDataCell();

			String ModeString = "Null";
			String FuncString = "Null";
			String UnitString = "Null";
	 
			// A diode flag in buff[9] wins first. After that, the DC flag (0x04) and the AC flag
			// (0x08) in buff[0] combine with the volt flag (0x04) or ampere flag (0x08) in
			// buff[12]; both AC and DC together count as ACV~. Resistance is recognized but leaves
			// FuncString as "Null".
			if ((buff[9] & 0x01) != 0){
				multi.func_type = multiFunSL_diode; /*diodo测量*/
				FuncString="DIO";
			}
			else if (((buff[0] & 0x04) != 0) && ((buff[0] & 0x08) != 0)
					&& ((buff[12] & 0x04) != 0)){
				multi.func_type = multiFunSL_acv; /*ac+dc测量*/
				FuncString="ACV~";
			}
			else if (((buff[0] & 0x08) != 0) && ((buff[12] & 0x04) != 0)){
				multi.func_type = multiFunSL_acv; /*ac测量*/
				FuncString="ACV~";
			}
			else if (((buff[0] & 0x04) != 0) && ((buff[12] & 0x04) != 0)){
				multi.func_type = multiFunSL_dcv; /*dc测量*/
				FuncString="DCV-";
			}
			else if (((buff[0] & 0x04) != 0) && ((buff[12] & 0x08) != 0)){
				multi.func_type = multiFunSL_dca; /*dc电流测量*/ 
				FuncString="DCA-";
			}
			else if (((buff[0] & 0x08) != 0) && ((buff[12] & 0x08) != 0)){
				multi.func_type = multiFunSL_aca; /*ac电流测量*/
				FuncString="ACA~";
			}
			else if (((buff[11] & 0x04) != 0) && ((buff[10] & 0x01) != 0))
				multi.func_type = multiFunSL_rs; /*欧测量*/
			else if (((buff[11] & 0x04) != 0))
				multi.func_type = multiFunSL_R; /*阻抗测量*/
			else if (((buff[11] & 0x08) != 0)){
				multi.func_type = multiFunSL_c; /*电容测量*/ 
				FuncString="CAP";
			}
			else
				multi.func_type = multiFunSL_reserved; /*无类型*/
			 
			  // The unit depends on the function type found above, and flags in buff[9] and
			  // buff[10] pick the prefix; where no prefix flag applies, the base unit is used.
			  switch(multi.func_type){
			    case multiFunSL_acv:
				case multiFunSL_dcv:
				case multiFunSL_diode:/*电压*/
					  if ((buff[9] & 0x08) != 0){
						   multi.unit = multiUnit_uV; /*uV*/
						   UnitString=mContext.getString(R.string.unit_micro)+ 
								   mContext.getString(R.string.unit_volt);
					  }
					  else if ((buff[10] & 0x08) != 0){
					       multi.unit = multiUnit_mV; /*mV*/
					       UnitString=mContext.getString(R.string.unit_milli)+
					    		   mContext.getString(R.string.unit_volt);
					  }
					  else{
						   multi.unit = multiUnit_V; /*V*/
						   UnitString=mContext.getString(R.string.unit_volt);
					  } 
					  break;
				// A capacitance frame with none of the three prefix flags assigns no unit here and
				// leaves UnitString as "Null".
				case multiFunSL_c: /*电容*/
					  if ((buff[9] & 0x08) != 0){
					       multi.unit = multiUnit_uF; /*uF*/
					       UnitString=mContext.getString(R.string.unit_micro)+
					    		   mContext.getString(R.string.unit_farad);
					  }
					  else if ((buff[9] & 0x04) != 0){
					       multi.unit = multiUnit_nF; /*nF*/
					       UnitString=mContext.getString(R.string.unit_nano)+
					    		   mContext.getString(R.string.unit_farad);
					  }
					  else if ((buff[10] & 0x08) != 0){
					       multi.unit = multiUnit_pF; /*pF*/
					       UnitString=mContext.getString(R.string.unit_pico)+
					    		   mContext.getString(R.string.unit_farad);
					  }
					  break;
				case multiFunSL_rs:  /*欧*/ 
				case multiFunSL_R:  /*阻抗*/
					  if ((buff[9] & 0x02) != 0){
					       multi.unit = multiUnit_kohm; /*kΩ*/
					       UnitString=mContext.getString(R.string.unit_kilo)+
					    		   mContext.getString(R.string.unit_ohm);
					  }
					  else if ((buff[10] & 0x02) != 0){
					       multi.unit = multiUnit_Mohm; /*MΩ*/
					       UnitString=mContext.getString(R.string.unit_million)+
					    		   mContext.getString(R.string.unit_ohm);
					  }
					  else{
						   multi.unit = multiUnit_ohm; /*Ω*/
						   UnitString=mContext.getString(R.string.unit_ohm);
					  } 
					  break;
				case multiFunSL_aca:
				case multiFunSL_dca: //dc和ac电流
					  if ((buff[9] & 0x08) != 0){
					       multi.unit = multiUnit_uA; /*uA*/
					       UnitString=mContext.getString(R.string.unit_micro)+
					    		   mContext.getString(R.string.unit_ampere);
					  }
					  else if ((buff[10] & 0x08) != 0){
					       multi.unit = multiUnit_mA; /*mA*/
					       UnitString=mContext.getString(R.string.unit_milli)+
					    		   mContext.getString(R.string.unit_ampere);
					  }
					  else{
						   multi.unit = multiUnit_A; /*A*/
						   UnitString=mContext.getString(R.string.unit_ampere);
					  } 
					  break;
				// Frames with no recognized function get the reserved unit and an empty unit text,
				// so the value switch further down does not compute a value for them.
				default:
					multi.unit = multiUnit_RESERVED; /*无单位*/
					UnitString="";
			}	
			 
			  // seven-segment code of each digit, collected from two bytes
			  int digit4Code = (buff[1] & 0x01) | ((buff[2] << 1) & 0x02) |
					     (buff[2] & 0x04) | (buff[2] & 0x08) |
					     ((buff[1] << 2) & 0x10) | ((buff[1] << 4) & 0x20) |
					     ((buff[2] << 5) & 0x40);
			  // Each seven-bit segment code is collected from two bytes. Bits 0, 4 and 5 come from
			  // bits 0, 2 and 1 of the first byte; bits 1, 2, 3 and 6 come from bits 0, 2, 3 and 1
			  // of the second byte. Digit 4 uses buff[1] and buff[2], digit 3 uses bytes 3 and 4,
			  // digit 2 uses 5 and 6, and digit 1 uses 7 and 8. Bit 3 of the first byte holds the
			  // sign or the decimal point instead.
			  int digit3Code = (buff[3] & 0x01) | ((buff[4] << 1) & 0x02) |
				 	         (buff[4] & 0x04) | (buff[4] & 0x08) |
				 	         ((buff[3] << 2) & 0x10) | ((buff[3] << 4) & 0x20) |
				 	         ((buff[4] << 5) & 0x40);
			  int digit2Code = (buff[5] & 0x01) | ((buff[6] << 1) & 0x02) |
				 	         (buff[6] & 0x04) | (buff[6] & 0x08) |
				 	         ((buff[5] << 2) & 0x10) | ((buff[5] << 4) & 0x20) |
				 	         ((buff[6] << 5) & 0x40);
			  int digit1Code = (buff[7] & 0x01) | ((buff[8] << 1) & 0x02) |
				 	         (buff[8] & 0x04) | (buff[8] & 0x08) |
				 	         ((buff[7] << 2) & 0x10) | ((buff[7] << 4) & 0x20) |
				 	         ((buff[8] << 5) & 0x40);
			  // Maps a segment code to its digit, for example 0x3F to 0, 0x06 to 1 and 0x5B to 2.
			  // An unknown or unlit pattern gives digit 0x0F and clears the digit's enable flag.
			  switch(digit4Code){/**千位**/
				case 0x06://0b0000110
					multi.digit4_en = 0x01;
					multi.digit4 = 0x01;
					break;
				case 0x07://0b0000111
					multi.digit4_en = 0x01;
					multi.digit4 = 0x07;
					break;
				case 0x3F://0b0111111
					multi.digit4_en = 0x01;
					multi.digit4 = 0x00;
					break;
				case 0x4F://0b1001111
					multi.digit4_en = 0x01;
					multi.digit4 = 0x03;
					break;
				case 0x5B://0b1011011
					multi.digit4_en = 0x01;
					multi.digit4 = 0x02;
					break;
				case 0x66://0b1100110
					multi.digit4_en = 0x01;
					multi.digit4 = 0x04;
					break;
				case 0x6D://0b1101101
					multi.digit4_en = 0x01;
					multi.digit4 = 0x05;
					break;
				case 0x6F://0b1101111
					multi.digit4_en = 0x01;
					multi.digit4 = 0x09;
					break;
				case 0x7D://0b1111101
					multi.digit4_en = 0x01;
					multi.digit4 = 0x06;
					break;
				case 0x7F://0b1111111
					multi.digit4_en = 0x01;
					multi.digit4 = 0x08;
					break;
				default://全灭
					multi.digit4_en=0x00;
					multi.digit4 = 0x0F;
					break;
			  } 
			  // Uses the same table as digit 4; a change to the segment decoding must be made in
			  // all four switches.
			  switch(digit3Code){/**百位**/
					case 0x06://0b0000110
						multi.digit3_en = 0x01;
						multi.digit3 = 0x01;
						break;
					case 0x07://0b0000111
						multi.digit3_en = 0x01;
						multi.digit3 = 0x07;
						break;
					case 0x3F://0b0111111
						multi.digit3_en = 0x01; 
						multi.digit3 = 0x00;
						break;
					case 0x4F://0b1001111
						multi.digit3_en = 0x01;
						multi.digit3 = 0x03;
						break;
					case 0x5B://0b1011011
						multi.digit3_en = 0x01; 
						multi.digit3 = 0x02;
						break;
					case 0x66://0b1100110
						multi.digit3_en = 0x01; 
						multi.digit3 = 0x04;
						break;
					case 0x6D://0b1101101
						multi.digit3_en = 0x01;
						multi.digit3 = 0x05;
						break;
					case 0x6F://0b1101111
						multi.digit3_en = 0x01;
						multi.digit3 = 0x09;
						break;
					case 0x7D://0b1111101
						multi.digit3_en = 0x01;
						multi.digit3 = 0x06;
						break;
					case 0x7F://0b1111111
						multi.digit3_en = 0x01;
						multi.digit3 = 0x08;
						break;
					default://全灭
						multi.digit3_en = 0x00;
						multi.digit3 = 0x0F;
						break;
				  }
			  switch(digit2Code){/**十位**/
					case 0x06://0b0000110
						multi.digit2_en = 0x01;
						multi.digit2 = 0x01;
						break;
					case 0x07://0b0000111
						multi.digit2_en = 0x01;
						multi.digit2 = 0x07;
						break;
					case 0x3F://0b0111111
						multi.digit2_en = 0x01;
						multi.digit2 = 0x00;
						break;
					case 0x4F://0b1001111
						multi.digit2_en = 0x01;
						multi.digit2 = 0x03;
						break;
					case 0x5B://0b1011011
						multi.digit2_en = 0x01;
						multi.digit2 = 0x02;
						break;
					case 0x66://0b1100110
						multi.digit2_en = 0x01; 
						multi.digit2 = 0x04;
						break;
					case 0x6D://0b1101101
						multi.digit2_en = 0x01;
						multi.digit2 = 0x05;
						break;
					case 0x6F://0b1101111
						multi.digit2_en = 0x01;
						multi.digit2 = 0x09;
						break;
					case 0x7D://0b1111101
						multi.digit2_en = 0x01;
						multi.digit2 = 0x06;
						break;
					case 0x7F://0b1111111
						multi.digit2_en = 0x01;
						multi.digit2 = 0x08;
						break;
					default://全灭
						multi.digit2_en = 0x00;
						multi.digit2 = 0x0F;
						break;
				  }
            switch(digit1Code){/**个位**/
					case 0x06://0b0000110
						multi.digit1_en = 0x01;
						multi.digit1 = 0x01;
						break;
					case 0x07://0b0000111
						multi.digit1_en = 0x01;
						multi.digit1 = 0x07;
						break;
					case 0x3F://0b0111111
						multi.digit1_en = 0x01;
						multi.digit1 = 0x00;
						break;
					case 0x4F://0b1001111
						multi.digit1_en = 0x01; 
						multi.digit1 = 0x03;
						break;
					case 0x5B://0b1011011
						multi.digit1_en = 0x01; 
						multi.digit1 = 0x02;
						break;
					case 0x66://0b1100110
						multi.digit1_en = 0x01;
						multi.digit1 = 0x04;
						break;
					case 0x6D://0b1101101
						multi.digit1_en = 0x01;
						multi.digit1 = 0x05;
						break;
					case 0x6F://0b1101111
						multi.digit1_en = 0x01;
						multi.digit1 = 0x09;
						break;
					case 0x7D://0b1111101
						multi.digit1_en = 0x01;
						multi.digit1 = 0x06;
						break;
					case 0x7F://0b1111111
						multi.digit1_en = 0x01;
						multi.digit1 = 0x08;
						break;
					default://全灭
						multi.digit1_en = 0x00;
						multi.digit1 = 0x0F;
						break;
				  }
            // The first dot flag found sets the decimal places: buff[3] gives d.ddd, buff[5] gives
            // dd.dd, buff[7] gives ddd.d, and none gives a whole number.
            if((buff[3] & 0x08) != 0){/**点后为1**/
					multi.dot_en = 0x01;
					multi.dot = 0x01;
			  }else if((buff[5] & 0x08) != 0){/**点后为2**/
					multi.dot_en = 0x01;
					multi.dot = 0x02;
			  }else if((buff[7] & 0x08) != 0){/**点后为3**/
					multi.dot_en = 0x01;
					multi.dot = 0x03;
			  }else{//无效值
					multi.dot_en = 0x00;
					multi.dot = 0x00;
			  }
   			  		// A value is built only when all four digits are lit; otherwise data_sum is
   			  		// 8888. For example, digits 1, 2, 3, 4 with dot 0x02 give 1*10 + 2 + 3*0.1 +
   			  		// 4*0.01 = 12.34.
   			  		switch(multi.unit){
						case multiUnit_ohm:
						case multiUnit_kohm:
						case multiUnit_Mohm:/**Ω**/
							if((multi.digit1_en == 0x01)&&(multi.digit2_en == 0x01)&&
								(multi.digit3_en == 0x01)&&(multi.digit4_en == 0x01)){
									switch(multi.dot){
										case 0x00:
											multi.data_sum = (multi.digit1 +
											                  multi.digit2 * 10 +
											                  multi.digit3 * 100 +
													          multi.digit4 * 1000);
										break;
										case 0x01:
											multi.data_sum = (multi.digit1 * 0.001 +
											                  multi.digit2 * 0.01 +
											                  multi.digit3 * 0.1 +
													          multi.digit4 * 1);
										break;
										case 0x02:
											multi.data_sum = (multi.digit1 * 0.01 +
                                                              multi.digit2 * 0.1 +
					                                          multi.digit3 * 1 +
								                              multi.digit4 * 10);
										break;
										case 0x03:
											multi.data_sum = (multi.digit1 * 0.1 +
											                  multi.digit2 * 1 +
											                  multi.digit3 * 10 +
											          		  multi.digit4 * 100);
									    break;
							        default:
											break;
									}
						}
						else{
							// not all digits lit
							multi.data_sum = 8888;
						}
						break;
					case multiUnit_uA: 
					case multiUnit_mA:
					case multiUnit_A:/**A**/
						if(multi.func_type == multiFunSL_dca){//dc current
							if((multi.digit1_en == 0x01)&&(multi.digit2_en == 0x01)&&
									(multi.digit3_en == 0x01)&&(multi.digit4_en == 0x01)){
										switch(multi.dot){
											case 0x00:
												multi.data_sum = (multi.digit1 +
												                  multi.digit2 * 10 +
												                  multi.digit3 * 100 +
														          multi.digit4 * 1000);
											break;
											case 0x01:
												multi.data_sum = (multi.digit1 * 0.001 +
												                  multi.digit2 * 0.01 +
												                  multi.digit3 * 0.1 +
														          multi.digit4 * 1);
											break;
											case 0x02:
												multi.data_sum = (multi.digit1 * 0.01 +
	                                                              multi.digit2 * 0.1 +
						                                          multi.digit3 * 1 +
									                              multi.digit4 * 10);
											break;
											case 0x03:
												multi.data_sum = (multi.digit1 * 0.1 +
												                  multi.digit2 * 1 +
												                  multi.digit3 * 10 +
												          		  multi.digit4 * 100);
										    break;
								            default:
												break;
										}
							}else{
								multi.data_sum = 8888;
							}  
						}else{
								if((multi.digit1_en == 0x01)&&(multi.digit2_en == 0x01)&&
										(multi.digit3_en == 0x01)&&(multi.digit4_en == 0x01)){
											switch(multi.dot){
												case 0x00:
													multi.data_sum = (multi.digit1 +
													                  multi.digit2 * 10 +
													                  multi.digit3 * 100 +
															          multi.digit4 * 1000);
												break;
												case 0x01:
													multi.data_sum = (multi.digit1 * 0.001 +
													                  multi.digit2 * 0.01 +
													                  multi.digit3 * 0.1 +
															          multi.digit4 * 1);
												break;
												case 0x02:
													multi.data_sum = (multi.digit1 * 0.01 +
		                                                              multi.digit2 * 0.1 +
							                                          multi.digit3 * 1 +
										                              multi.digit4 * 10);
												break;
												case 0x03:
													multi.data_sum = (multi.digit1 * 0.1 +
													                  multi.digit2 * 1 +
													                  multi.digit3 * 10 +
													          		  multi.digit4 * 100);
											    break;
									            default:
													break;
											}
								}else{
									multi.data_sum = 8888;
								} 
						}
						// The sign comes from bit 3 of buff[1] and is applied after the magnitude,
						// so an unlit display can become -8888. Only current and voltage readings
						// get a sign; resistance and capacitance never do.
						if((buff[1] & 0x08) != 0){/**正负号**/
							multi.data_sum = -multi.data_sum;
							multi.polarity = 0x01;/**负**/
						}else{
							multi.polarity = 0x00;/**正**/
						}
						break;
					case multiUnit_pF:
					case multiUnit_nF:
					case multiUnit_uF:/**F**/
						if((multi.digit1_en == 0x01)&&(multi.digit2_en == 0x01)&&
								(multi.digit3_en == 0x01)&&(multi.digit4_en == 0x01)){
									switch(multi.dot){
										case 0x00:
											multi.data_sum = (multi.digit1 +
											                  multi.digit2 * 10 +
											                  multi.digit3 * 100 +
													          multi.digit4 * 1000);
										break;
										case 0x01:
											multi.data_sum = (multi.digit1 * 0.001 +
											                  multi.digit2 * 0.01 +
											                  multi.digit3 * 0.1 +
													          multi.digit4 * 1);
										break;
										case 0x02:
											multi.data_sum = (multi.digit1 * 0.01 +
                                                              multi.digit2 * 0.1 +
				                                          multi.digit3 * 1 +
							                              multi.digit4 * 10);
										break;
										case 0x03:
											multi.data_sum = (multi.digit1 * 0.1 +
											                  multi.digit2 * 1 +
											                  multi.digit3 * 10 +
											          		  multi.digit4 * 100);
									    break;
								    default:
											break;
									}
						}
						else{
							// not all digits lit
							multi.data_sum = 8888;
						} 
						break;
					case multiUnit_uV:
					case multiUnit_mV:
					case multiUnit_V:/**uV,mV,V**/ 
						if((multi.func_type == multiFunSL_dcv)|(multi.func_type == multiFunSL_diode)){//dc and diode
							if((multi.digit1_en == 0x01)&&(multi.digit2_en == 0x01)&&
									(multi.digit3_en == 0x01)&&(multi.digit4_en == 0x01)){
										switch(multi.dot){
											case 0x00:
												multi.data_sum = (multi.digit1 +
												                  multi.digit2 * 10 +
												                  multi.digit3 * 100 +
														          multi.digit4 * 1000);
											break;
											case 0x01:
												multi.data_sum = (multi.digit1 * 0.001 +
												                  multi.digit2 * 0.01 +
												                  multi.digit3 * 0.1 +
														          multi.digit4 * 1);
											break;
											case 0x02:
												multi.data_sum = (multi.digit1 * 0.01 +
	                                                              multi.digit2 * 0.1 +
						                                          multi.digit3 * 1 +
									                              multi.digit4 * 10);
											break;
											case 0x03:
												multi.data_sum = (multi.digit1 * 0.1 +
												                  multi.digit2 * 1 +
												                  multi.digit3 * 10 +
												          		  multi.digit4 * 100);
										    break;
								            default:
												break;
										}
							}else{
								multi.data_sum = 8888;
							} 
						}else if(multi.func_type == multiFunSL_acv){//ac
							if((multi.digit1_en == 0x01)&&(multi.digit2_en == 0x01)&&
									(multi.digit3_en == 0x01)&&(multi.digit4_en == 0x01)){
										switch(multi.dot){
											case 0x00:
												multi.data_sum = (multi.digit1 +
												                  multi.digit2 * 10 +
												                  multi.digit3 * 100 +
														          multi.digit4 * 1000);
											break;
											case 0x01:
												multi.data_sum = (multi.digit1 * 0.001 +
												                  multi.digit2 * 0.01 +
												                  multi.digit3 * 0.1 +
														          multi.digit4 * 1);
											break;
											case 0x02:
												multi.data_sum = (multi.digit1 * 0.01 +
	                                                              multi.digit2 * 0.1 +
						                                          multi.digit3 * 1 +
									                              multi.digit4 * 10);
											break;
											case 0x03:
												multi.data_sum = (multi.digit1 * 0.1 +
												                  multi.digit2 * 1 +
												                  multi.digit3 * 10 +
												          		  multi.digit4 * 100);
										    break;
								            default:
												break;
										}
							}else{
								multi.data_sum = 8888;
							} 
						}
						if((buff[1] & 0x08) != 0){/**正负号**/
							multi.data_sum = -multi.data_sum;
							multi.polarity = 0x01;/**负**/
						}else{
							multi.polarity = 0x00;/**正**/
						}
						break;
					default:
						break;
				}
				// Mode priority is AUTO with HOLD, AUTO, REL, HOLD, then MANUAL. The last test
				// always passes when it is reached, because AUTO is off by then, so every frame
				// gets a mode.
				if (((buff[0] & 0x02) != 0) && ((buff[11] & 0x01) != 0)) {
					ModeString = "AUTO,H";
				} 
				else if ((buff[0] & 0x02) != 0){
					ModeString = "AUTO";
				} 
				else if ((buff[11] & 0x02) != 0) {
					ModeString = "REL";
				}
				else if ((buff[11] & 0x01) != 0) {
					ModeString = "HOLD";
				} 
				else if ((buff[0] & 0x02) == 0) {
					ModeString = "MANUAL";
				} 
			// Unlike the other two real-time decoders, this one applies no IntervalTime throttle:
			// every frame is stored and broadcast.
			double DATA = multi.data_sum;
			i+=ONE_DATA_LENGTH;
			MultimeterReceivedData receivedData = new MultimeterReceivedData();
			ByteBuffer source = ByteBuffer.allocate(ONE_DATA_LENGTH);
			source.put(buff, 0,ONE_DATA_LENGTH);

			receivedData.SourceData = source.array();
			receivedData.SourceDataLength = ONE_DATA_LENGTH;
			receivedData.Index = mDataList.size();
			receivedData.Mode = ModeString;
			receivedData.Func = FuncString;
			// String.valueOf gives text such as "12.34", or "8888.0" for an unlit display.
			receivedData.ValueString = String.valueOf(DATA);
			receivedData.Unit = UnitString;
			receivedData.Value = DATA;
			mDataList.add(receivedData);
			sendDataBrocast(client, receivedData);		
			leftlength -= ONE_DATA_LENGTH;			

		} //end while
		
		if (result != ERROR_NONE) {
			MSG_ERROR("handleReceivedData, Parse received data fail, result = "
					+ result);
			return;
		}
		// Any partial frame is kept as the shared carry for the next call.
		if (leftlength > 0) {

			temp = ByteBuffer.allocate(leftlength);
			temp.put(all, i, leftlength);
			mDataLeft = temp.array();
			mDataLeftLength = leftlength;
			
		} else {
			mDataLeft = null;
			mDataLeftLength = 0;
		}
		
	}

	/**
	 * Each 6-byte frame holds three words, gear, status and value, each sent low byte first and
	 * combined by twoBytesToShort(high, low).
	 */
	protected void handleReceivedData_common(MultimeterClient client,
			byte[] data, int datalength) {
		if (client == null || data == null || datalength <= 0) {
			MSG_ERROR("handleReceivedData, Invalid argument");
			return;
		}

		ByteBuffer buffer = ByteBuffer.allocate(mDataLeftLength + datalength);
		if (mDataLeftLength > 0 && mDataLeft != null) {
			buffer.put(mDataLeft);
		}
		buffer.put(data, 0, datalength);
		final byte[] tmp = buffer.array();

		String UnitString = "";
		int i = 0, result = 0, leftlength = 0;
		ByteBuffer temp;
		
		leftlength = mDataLeftLength + datalength;
		while (leftlength >= COMMON_ONE_DATA_LENGTH) {
			
			 final StringBuilder ModeBuilder = new StringBuilder();

			 /** 1st byte pair -- gear **/
			 byte low = tmp[i++];
			 byte high = tmp[i++];
			 // Gear bits 0–2 hold the decimal places, bits 3–5 the rate prefix and bits 6–9 the
			 // function. For example, 0x0123 gives decimal 3, rate 4 (None) and function 4 (OHM).
			 short gear = twoBytesToShort(high,low);
			
			 String rate;
			 switch((gear  & 0x0038) >> 3){
			    case 0:
			    	rate = RateUnit.p.toString();
			    	break;
			    case 1:
			    	rate = RateUnit.n.toString();
			    	break;
			    case 2:
			    	rate = RateUnit.u.toString();
			    	break;
			    case 3:
			    	rate = RateUnit.m.toString();
			    	break;
			    case 4:
			    	rate = RateUnit.None.toString();
			    	break;
			    case 5:
			    	rate = RateUnit.K.toString();
			    	break;
			    case 6:
			    	rate = RateUnit.M.toString();
			    	break;
			    case 7:
			    	rate = RateUnit.G.toString();
			    	break;
			    	default:
			    	rate = "?";
			 }
			 String FuncString = "?";
			 // A 4-bit field, so codes 14 and 15 fall to the default and give "Null" for both
			 // function and unit.
			 final int unit = (gear & 0x03c0) >> 6;
			 MSG_DEBUG("unit: " + unit);
			 switch(unit){
			    case 0:
			    	FuncString = FuncUnit.DC.toString();
			    	UnitString = rate + mContext.getString(R.string.unit_volt);
			    	break;
			    case 1:
			    	FuncString = FuncUnit.AC.toString();
			    	UnitString = rate + mContext.getString(R.string.unit_volt);
			    	break;
			    case 2:
			    	FuncString = FuncUnit.DC.toString();
			    	UnitString = rate + mContext.getString(R.string.unit_ampere);
			    	break;
			    case 3:
			    	FuncString = FuncUnit.AC.toString();
			    	UnitString = rate + mContext.getString(R.string.unit_ampere);
			    	break;
			    case 4:
			    	FuncString = FuncUnit.OHM.toString();
			    	UnitString = rate + mContext.getString(R.string.unit_ohm);
			    	break;
			    case 5:
			    	FuncString = FuncUnit.F.toString();
			    	UnitString = rate + mContext.getString(R.string.unit_farad);
	    	        break;
			    case 6:
			    	FuncString = FuncUnit.Hz.toString();
			    	UnitString = rate + mContext.getString(R.string.unit_Hz);
	    	        break;
			    case 7:
			    	FuncString = FuncUnit.Percent.toString();
			    	UnitString = mContext.getString(R.string.unit_percent);
			    	break;
			    case 8:
			    	FuncString = FuncUnit.Centigrade.toString();
			    	UnitString = rate + mContext.getString(R.string.unit_centigrade);
	    	        break;
			    case 9:
			    	FuncString = FuncUnit.Fahrenheit.toString();
			    	UnitString = rate + mContext.getString(R.string.unit_fahrenheit);
			    	break;
			    case 10:
			    	FuncString = FuncUnit.Diode.toString();
			    	UnitString = rate + mContext.getString(R.string.unit_volt);
	    	        break;
			    case 11:
			    	FuncString = FuncUnit.Continuity.toString();
			    	UnitString = rate + mContext.getString(R.string.unit_ohm);
	    	        break;
			    case 12:
			    	FuncString = FuncUnit.HFEC.toString();
			    	UnitString = FuncString;
			    	break;
			    case 13:{
			    	// Every frame reaches this cast or the B41 cast below, so this decoder works
			    	// only when client is a BluetoothLeClient; any other client throws
			    	// ClassCastException.
			    	if(((BluetoothLeClient)client).getBleSeries().isOW18()){
			    		FuncString = FuncUnit.NCV.toString();
			    		UnitString = FuncString;
			    	}else
			    	{
			    		FuncString = FuncUnit.ADP.toString();
			    		UnitString = FuncString;
			    	}
			    	break;
			    }
			    default:
			    	FuncString = "Null";
	    	        UnitString = "Null";
			 }
			
			 // 2nd byte pair --- status
			 low = tmp[i++];
			 high = tmp[i++];
			 final short statusWord = twoBytesToShort(high, low);
			 char[] binary = Integer.toBinaryString(statusWord).toCharArray();
			 Status[] allStatus = Status.values();  
			 int n=0; 
			 int al = allStatus.length;
			 int bl = binary.length;
			 // The status word's binary text drops leading zeros, so its last character lines up
			 // with the last Status constant, and constant m reads binary[m - (al - bl)]. For
			 // example, statusWord 0x0005 gives "101", so m = 11, 12, 13 read '1', '0', '1' and the mode
			 // becomes "AUTO,HOLD,", with a trailing comma.
			 for(int m = 0 ; m < al ; m++){
				 if(m >= al -bl){
					 char value = binary[n];
					 if (value == '1') {
						 String name = allStatus[m].name();
						 ModeBuilder.append(name);
					     ModeBuilder.append(",");
					     if(onCommonPrint){
					    	 System.out.println("Status: " + name + "," + binary[n] + "(" + m + "),");
					     }
					   }
					 n++;  
				 }
			 }
			 final String ModeString = ModeBuilder.toString();
			 
			 // 3rd byte pair --- value
			 low = tmp[i++];
			 high = tmp[i++];
			 final short oneData = twoBytesToShort(high,low);
			 // The value word is sign and magnitude, not two's complement: 0x84D2 reads as
			 // negative with magnitude 0x04D2 = 1234.
			 final boolean negative = (high >> 7) != 0;
			 final int ORG_DATA = oneData & 0x7FFF;
			 double DATA = ORG_DATA;
			 // Decimal 1–4 divides by a power of ten, 6 and 7 mark under-limit and over-limit, 0
			 // keeps a whole number, and 5 gives "err point". DataString serves only to detect UL
			 // and OL and for printing.
			 final int decimal = gear & 7;
			 String SignString;
			 final String DataString;
			 SignString = "";
			 switch(decimal){
			     case 0:
			    	 DataString = "00000";
			    	 break;
			    case 1:
			    	 DATA = DATA/10;
			    	 DataString = "0000.0";
			    	 break;
			    case 2:
			    	 DATA = DATA/(10*10);
			    	 DataString = "000.00";
			    	 break;
			    case 3:
			    	 DATA = DATA/(10*10*10);
			    	 DataString = "00.000";
			    	 break;
			    case 4:
			    	 DATA = DATA/(10*10*10*10);
			    	 DataString = "0.0000";
			    	 break;
			    case 6:
			   	     SignString = "";
			    	 DataString = "UL";
			    	 break;
			    case 7:
			    	 SignString = "";
			    	 DataString = "OL";
			    	 break;
			    default:
			    	 DataString = "err point";
			    
			 }
			 final boolean isU_O = (DataString.equals("UL") || DataString.equals("OL"));
			 String DataString2 = isU_O?DataString:String.valueOf(DATA);
			 // An NCV reading from 0 to 4 is shown as text, "EF" or one to four dashes; other
			 // values keep the numeric text.
			 if(FuncString.equalsIgnoreCase(FuncUnit.NCV.toString())){
	    	   switch((int)DATA){
	    	   	case 0:
	    	   		DataString2 = "EF";
	    	   		break;
	    	   	case 1:
	    	   		DataString2 = "-";
	    	   		break;
	    	   	case 2:
	    	   		DataString2 = "- -";
	    	   		break;
	    	   	case 3:
	    	   		DataString2 = "- - -";
	    	   		break;
	    	   	case 4:
	    	   		DataString2 = "- - - -";
	    	   		break;
	    	  }
			 }else{
				 /**B41小数点**/
	    	   if(((BluetoothLeClient)client).getBleSeries().isB41()){
	    		     switch(decimal){
						 case 1: 
						 case 2: 
						 case 3: 
						 case 4:
							 String v_t = String.format("%05d", ORG_DATA);
							 int dec = 5 - decimal;
							 DataString2 = v_t.substring(0,dec) + "." + v_t.substring(dec);
							 break;
						 default:
							 break;
	    		    }
	      	   }else {
	      		    /**其它系列 **/
					switch(decimal){
						 case 1: 
						 case 2: 
						 case 3: 
						 case 4:
							 String v_t = String.format("%04d", ORG_DATA);
							 int dec = 4 - decimal;
							 DataString2 = v_t.substring(0,dec) + "." + v_t.substring(dec);
							 break;
						 default:
							 break;
					 }
	       	   }
	         }/**end DataString2 **/
			 // The minus sign is added to any text, so a negative over-range word reads "-OL".
			 if(negative){
				 DATA = - DATA;
				 SignString = "-";
				 DataString2 = SignString + DataString2;
			 }
			 if(onCommonPrint){
			    System.out.println("倍率："  + rate);
			    System.out.println("单位："  + UnitString);
			    System.out.println(al + "," + bl);
			    System.out.println("正负: "  + (negative?"-":"+"));
			    System.out.println("小数点："  + DataString);
			    System.out.println("数值: "  + DATA);
			    System.out.println("数值串: "  + DataString2);
			 
				System.err.println("#Gear: "  + Integer.toBinaryString(0xFFFF & gear));
				System.err.println("#Status: " + Integer.toBinaryString(statusWord));
				System.err.println("#Data1: "  + Integer.toBinaryString(high));
				System.err.println("#Data2: "  + Integer.toBinaryString(oneData&0x7FFF));
			}

			// The same IntervalTime throttle as the B35 decoder: frames inside the interval are
			// consumed but neither stored nor broadcast.
			timer.stop();
			long tmpt = timer.measure();
			if (tmpt >= IntervalTime) {
				// restart
				timer.start();
				MultimeterReceivedData receivedData = new MultimeterReceivedData();
				ByteBuffer source = ByteBuffer
						.allocate(COMMON_ONE_DATA_LENGTH);
				source.put(tmp, i - COMMON_ONE_DATA_LENGTH,
						COMMON_ONE_DATA_LENGTH);

				receivedData.SourceData = source.array();
				receivedData.SourceDataLength = COMMON_ONE_DATA_LENGTH;
				receivedData.Index = mDataList.size();
				receivedData.Mode = ModeString;
				receivedData.Func = FuncString;
				receivedData.ValueString = DataString2;
				receivedData.Unit = UnitString;
				// Stored without unifiedUnit, unlike in the B35 decoder.
				receivedData.Value = DATA;
				mDataList.add(receivedData);

				sendDataBrocast(client, receivedData);
			}

			leftlength -= COMMON_ONE_DATA_LENGTH;
		}
		if (result != ERROR_NONE) {
			MSG_ERROR("handleReceivedData, Parse received data fail, result = "
					+ result);
			return;
		}
		// A partial 6-byte frame is carried over in the same shared buffer that the other
		// real-time decoders use.
		if (leftlength > 0) {

			temp = ByteBuffer.allocate(leftlength);
			temp.put(tmp, i, leftlength);
			mDataLeft = temp.array();
			mDataLeftLength = leftlength;
		} else {
			mDataLeft = null;
			mDataLeftLength = 0;
		}
	}

	/**
	 * Flash carry, kept apart from mDataLeft so a flash transfer does not splice bytes into
	 * real-time frames.
	 */
	private byte[] mDataLeft_flash;

	private int mDataLeftLength_flash = 0;

	protected void handleReceivedData_flash2(MultimeterClient client,
			byte[] data, int datalength) {
		// Hands the bytes straight to the offline model; none of the carry or marker state in this
		// class is touched.
		offlineDataModel.handleData(client, data, datalength);
	}

	/**
	 * Parses flash records into MultimeterReceivedData entries.
	 */
	protected void handleReceivedData_flash(MultimeterClient client,
			byte[] data, int datalength) {
		// Reads 2-byte words. Ten 0xFFFF marker words while idle start collecting, and markers
		// while collecting count back down; at zero, collecting stops and the data is saved. The
		// first two collected words fill LenArr. After that, a word whose high byte is 0xF0–0xF3
		// is a gear word, and any other word is a value decoded with the latest gear.
		if (client == null || data == null || datalength <= 0) {
			MSG_ERROR("handleReceivedData, Invalid argument");
			return;
		}
		// Counts bytes since the last start marker and is reset by each one; it is only logged.
		readbytescount += datalength;

		ByteBuffer buffer = ByteBuffer
				.allocate(mDataLeftLength_flash + datalength);
		if (mDataLeftLength_flash > 0 && mDataLeft_flash != null) {
			buffer.put(mDataLeft_flash);
		}
		buffer.put(data, 0, datalength);

		byte[] tmp = buffer.array(); 

		int i = 0, result = 0, leftlength = 0;
		ByteBuffer temp;

		leftlength = mDataLeftLength_flash + datalength; 
		while (leftlength >= FLASH_ONE_DATA_LENGTH) {

			byte low = tmp[i++];
			byte high = tmp[i++];
			// leftlength is reduced before the word is handled, and i has already moved past it.
			leftlength -= FLASH_ONE_DATA_LENGTH;

			// lastGetting keeps the previous onGetting value, so the end of data is detected exactly
			// once, on the step from collecting back to idle.
			lastGetting = onGetting;
			onMark = ((low & 0xFF) == 0XFF && (high & 0XFF) == 0XFF);

			// Non-marker words never reset markCount, so start markers need not be consecutive;
			// the tenth marker turns collecting on, but that marker is not itself collected.
			if (onMark && !(onGetting)) {
				MSG_INFO("nowMark:" + onMark + "，c:" + markCount);
				markCount++;
				readbytescount = 0;
			} else if (onMark && onGetting) {
				MSG_INFO("nowMark:" + onMark + "，c:" + markCount);
				markCount--;
			}

			// Between 1 and 9 the state is left as it is, so collecting continues until the count
			// falls to zero.
			if (markCount >= 10) {
				onGetting = true;
			} else if (markCount <= 0) {
				onGetting = false;
			}

			// End of transfer: the state returns to real-time and LenPt is reset so the next
			// transfer reads its length again. The gear, FuncString and unitString fields keep
			// their last values.
			if (lastGetting && !onGetting) {
				// End of data
				setTransmitState(STATE_TRANSMIT_REAL_TIME);

				LenPt = 0;
				MSG_INFO("Flash data transmit over ,send broadcast to saveData");

				Intent intent = new Intent("action_read_progress_end");
				mContext.sendBroadcast(intent);

				saveFlashReceivedData();
			}

			if (onGetting && !onMark) {

				MSG_INFO("readbytes:" + readbytescount + ",high:"
						+ String.format("%02X", high) + ", low:"
						+ String.format("%02X", low));

				// LenPt moves by 2 per word, so the first two collected words fill the four length
				// bytes.
				if (LenPt < LenArr.length) {
					LenArr[LenPt++] = low;
					LenArr[LenPt++] = high;

					MSG_INFO("LenPt:" + LenPt);
				} else {
					// When LenPt reaches 4, the length is assembled with LenArr[0] as the lowest
					// byte and is only logged; LenPt then moves to 5, so this runs once per
					// transfer.
					if (LenPt == LenArr.length) {
						final int LEN = (LenArr[3] << 24) | (LenArr[2] << 16)
								| (LenArr[1] << 8) | (LenArr[0]);
						LenPt++;
						MSG_INFO("$$$$$$$$$$$$$$##### LenPt:" + LEN);
					}
					// A high byte whose top six bits are 111100 marks a gear word; it updates the
					// stored gear, function and unit instead of producing a reading.
					if((high & 0xFC) == 0xF0)
					{
						MSG_INFO("$$$$$$$$$$$$$$##### In Gear:");
						gear = twoBytesToShort(high,low);
						 String  rate;
						switch((gear  & 0x0038) >> 3){
		    			  case 0:
		    				  rate = RateUnit.p.toString();
		        		  break;
		    			  case 1:
		        			rate = RateUnit.n.toString();
		        		  break;
		    			  case 2:
		        			rate = RateUnit.u.toString();
		        		  break;
		    			  case 3:
		        			rate = RateUnit.m.toString();
		        		  break;
		    			  case 4:
		        			rate = RateUnit.None.toString();
		        		  break;
		    			  case 5:
		        			rate = RateUnit.K.toString();
		        		  break;
		    			  case 6:
		        			rate = RateUnit.M.toString();
		        		  break;
		    			  case 7:
		        			rate = RateUnit.G.toString();
		        		  break;
		    			  default:
		        			rate = "?";
		    			  }
						 // Codes as in the common decoder, with three differences: several cases
						 // use the unit resource itself as FuncString, code 13 is always ADP, and
						 // codes 14–15 give "?".
						 int unit = (gear & 0x03c0) >> 6;
						 switch(unit){
						    case 0:
						    	FuncString = FuncUnit.DC.toString();
						    	unitString = rate + mContext.getString(R.string.unit_volt);
						    	break;
						    case 1:
						    	FuncString = FuncUnit.AC.toString();
						    	unitString = rate + mContext.getString(R.string.unit_volt);
						    	break;
						    case 2:
						    	FuncString = FuncUnit.DC.toString();
						    	unitString = rate + mContext.getString(R.string.unit_ampere);
						    	break;
						    case 3:
						    	FuncString = FuncUnit.AC.toString();
						    	unitString = rate + mContext.getString(R.string.unit_ampere);
						    	break;
						    case 4:
						    	FuncString = mContext.getString(R.string.unit_ohm);
						    	unitString = rate + FuncString;
						    	break;
						    case 5:
						    	FuncString = FuncUnit.F.toString();
						    	unitString = rate + FuncString;
						        break;
						    case 6:
						    	FuncString = FuncUnit.Hz.toString();
						    	unitString = rate + FuncString;
						        break;
						    case 7:
						    	FuncString = mContext.getString(R.string.unit_percent);/**"%"**/
						    	unitString = FuncString;
						    	break;
						    case 8:
						    	FuncString = mContext.getString(R.string.unit_centigrade);/**"°C"**/
						    	unitString = FuncString;
						        break;
						    case 9:
						    	FuncString = mContext.getString(R.string.unit_fahrenheit);/**"°F"**/
						    	unitString = rate + FuncString;
						    	break;
						    case 10:
						    	FuncString = FuncUnit.Diode.toString();/**"DIODE"**/
								unitString = rate + FuncString;
						        break;
						    case 11:
						    	FuncString = FuncUnit.Continuity.toString();/**"CONT"**/
						    	unitString = FuncString;
						        break;
						    case 12:
						    	FuncString = FuncUnit.HFEC.toString();/**"hFE"**/
						    	unitString = FuncString;
						    	break;
						    case 13:
						    	FuncString = FuncUnit.ADP.toString();
						    	unitString = FuncString;
						    	break;
						    default:
						    	FuncString = "?";//无单位
						        unitString = FuncString;
						 }
					}
					else {
						// Decoded with the gear most recently seen, or with the initial 0xF000
						// (decimal 0) before any gear word. The sign is applied before the text is
						// built, so gear decimal 3 with word 0x84D2 gives "-1.234".
						final short oneData = twoBytesToShort(high,low);
						 final boolean negative = (high >> 7) != 0;
						 double DATA = oneData & 0x7FFF;
						 final int decimal = gear & 7;
						 String SignString;
						 final String DataString;
						 SignString = "";
						 switch(decimal){
						    case 0:
						    	DataString = "00000";
						    	break;
						    case 1:
						    	DATA = DATA/10;
						    	DataString = "0000.0";
						    	break;
						    case 2:
						    	DATA = DATA/(10*10);
						    	DataString = "000.00";
						    	break;
						    case 3:
						    	DATA = DATA/(10*10*10);
						    	DataString = "00.000";
						    	break;
						    case 4:
						    	DATA = DATA/(10*10*10*10);
						    	DataString = "0.0000";
						    	break;
						    case 6:
						   	    SignString = "";
						    	DataString = "UL";
						    	break;
						    case 7:
						    	SignString = "";
						    	DataString = "OL";
						    	break;
						    default:
						    	DataString = "?";
						 }
						final boolean isU_O = (DataString.equals("UL") || DataString.equals("OL"));
						 if(negative){
							 DATA = - DATA;
							 SignString = "-";
						 }
						 String DataString2 = isU_O?DataString:String.valueOf(DATA);
						
						MultimeterReceivedData receivedData = new MultimeterReceivedData();
						ByteBuffer source = ByteBuffer.allocate(FLASH_ONE_DATA_LENGTH);
						// i is past the word, so i - 2 is its low byte.
						source.put(tmp, i - FLASH_ONE_DATA_LENGTH, FLASH_ONE_DATA_LENGTH);

						receivedData.SourceData = source.array();
						receivedData.SourceDataLength = FLASH_ONE_DATA_LENGTH;
						// The index counts entries in the offline model's list, not mDataList.
						receivedData.Index = getFlashDataList().size();
						receivedData.Mode = ModeString;
						receivedData.Func = FuncString;
						receivedData.Unit = unitString;
						receivedData.ValueString = DataString2;
						receivedData.Value = DATA;
						MSG_INFO("In number,id:" + receivedData.Index + ",Mode:"
								+ ModeString + ",Func:" + FuncString + ",Unit:"
								+ unitString + ",Vs:" + DataString2 + ",v:" + DATA);

						getFlashDataList().add(receivedData);
						// Flash readings are broadcast on the same action as live readings.
						sendDataBrocast(client, receivedData);
					}
				}
				
				// Sent once for each collected non-marker word, including length and gear words,
				// with a value of 2 bytes each time.
				Intent intent = new Intent("action_read_progress_value");
				intent.putExtra("extra_read_progress_value", FLASH_ONE_DATA_LENGTH);
				mContext.sendBroadcast(intent);
			}
		} // the end of While

		if (result != ERROR_NONE) {
			MSG_ERROR("handleReceivedData, Parse received data fail, result = "
					+ result);
			return;
		}
		// An odd trailing byte is kept in the flash carry until its partner arrives.
		if (leftlength > 0) {
			temp = ByteBuffer.allocate(leftlength);
			temp.put(tmp, i, leftlength);
			mDataLeft_flash = temp.array();
			mDataLeftLength_flash = leftlength;
		} else {
			mDataLeft_flash = null;
			mDataLeftLength_flash = 0;
		}

	}

	public File saveFlashReceivedData() {
		return offlineDataModel.saveFlashDatasAfterParsed(this);
	}

	public abstract void sendCommand(int id, final byte[] payload);

	public List<MultimeterReceivedData> getFlashDataList() {
		return offlineDataModel.getFlashDataList();
	}

	/**
	 * The offline list is cleared before disconnect is called.
	 */
	public void abortReadingFlashData() {
		offlineDataModel.clearDataList();
		disconnect();
	}

	public void preSetFileName(String filename) {
		offlineDataModel.preSetFileName(filename);
	}
	
	public File getFlashDataFileAsSaved() {
		return offlineDataModel.getFlashDataFile();
	}

	public static final int ID_VERIFY = 0x00;
	public static final int READ_DEVICEINFO = 0x01;
	public static final int WRITE_STARTRECORD = 0x02;// write start
	public static final int WRITE_READFLASH = 0x03;// write Readflash
	public static final int WRITE_READLEN = 0x04;
	public static final int WRITE_STOP_RECORD = 0x05;// write stop
	public static final int WRITE_RENAME_CMD = 0x06;// write rename

	public static final int STATE_TRANSMIT_REAL_TIME = 1;
	public static final int STATE_TRANSMIT_FLASH = 2;

	private static final int FLASH_ONE_DATA_LENGTH = 2;
	/**
	 * Holds the first four collected bytes, which make up the transfer length.
	 */
	private byte[] LenArr = new byte[4];
	private int LenPt = 0;
	/**
	 * Rises with start markers while idle and falls with markers while collecting; 10 starts
	 * collecting and 0 ends it.
	 */
	private int markCount = 0;
	private boolean lastGetting = false;
	private boolean onGetting = false;
	private boolean onMark = false;
	/**
	 * Gear for flash values until the first gear word arrives; its low three bits are zero, so
	 * such values are shown as whole numbers.
	 */
	private short gear = (short) 0b1111000000000000;
	/**
	 * The flash decoder reads this field and does not reassign it, so every flash record carries
	 * this mode text; FuncString and unitString are replaced by each gear word.
	 */
	private String ModeString = "FLM";
	private String FuncString = "FLF";
	private String unitString = "FLU";

	private int readbytescount = 0;
	/**
	 * Owns the flash list, the saving of flash data and the file name; created in the constructor.
	 */
	private OfflineDataModelVariant offlineDataModel;
	
	/**
	 * Named func_type and unit codes used by handleReceivedData_B33.
	 */
	private final int multiFunSL_diode = 0X3; // 0X03
	private final int multiFunSL_acv = 0X1; // 0X01
	private final int multiFunSL_dcv = 0X2; // 0X02
	private final int multiFunSL_dca = 0X7; // 0X07
	private final int multiFunSL_aca = 0X6; // 0X06
	private final int multiFunSL_rs = 0X8; // 0X08
	private final int multiFunSL_R = 0X5; // 0X05
	private final int multiFunSL_c = 0X4; // 0X04
	private final int multiFunSL_reserved = 0X0; // 0X00
 
	/**
	 * Unit codes overlap function codes in value (0x8 is both multiFunSL_rs and multiUnit_nF), but
	 * they are compared only with multi.unit or multi.func_type respectively. Because these fields
	 * are final with constant initializers, they are compile-time constants and can serve as
	 * switch case labels.
	 */
	private final int multiUnit_uV = 0XA; // 0X0A -》uV
	private final int multiUnit_mV = 0XB; // 0X0B -》mV
	private final int multiUnit_V = 0XC; // 0X0C -》v
	 
	private final int multiUnit_uF = 0X9; // 0X09 -》uF
	private final int multiUnit_nF = 0X8; // 0X08 -》nF
	private final int multiUnit_pF = 0X7; // 0X07 -》pF
	 
	private final int multiUnit_kohm = 0X2; // 0X02 -》kohm
	private final int multiUnit_Mohm = 0X3; // 0X03 -》Mohm
	private final int multiUnit_ohm = 0X1; // 0X01 -》ohm
	 
	private final int multiUnit_uA = 0X4; // 0X04 -》uA
	private final int multiUnit_mA = 0X5; // 0X05 -》mA
	private final int multiUnit_A = 0X6; // 0X06 -》A
	 
	private final int multiUnit_RESERVED = 0X0; // 0X00 -》RESERVED无单位
	 
	/**
	 * When true, handleReceivedData_common prints status names and decoded parts to the console.
	 */
	private boolean onCommonPrint = false; 
}
