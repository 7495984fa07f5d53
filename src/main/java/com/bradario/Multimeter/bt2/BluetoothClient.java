/*
 * Connects to a meter over classic Bluetooth RFCOMM and streams its readings. connect starts a
 * ConnectThread that opens an insecure channel-1 socket and, on success, hands it to a
 * CommunicateThread. The CommunicateThread checks a 360-byte handshake before passing each later
 * read to handleReceivedData_B35. Connection failures and handshake rejection go through
 * setConnectionState, which cancels both threads, updates mState and broadcasts the new state with
 * a reason. mConnectThread, mCommunicateThread and mState are shared between callers and both
 * threads; they are changed under this object's lock in setConnectionState, disconnect and the
 * ConnectThread hand-off.
 */
package com.bradario.Multimeter.bt2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bradario.Multimeter.MultimeterClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothClient extends MultimeterClient {
	
	private static final String BRADARIO_BLUETOOTH_ADDRESS_PREFIX = "00:02:5B";
	private BluetoothDevice mDevice;
	private ConnectThread mConnectThread;
	private CommunicateThread mCommunicateThread;
	
	public BluetoothClient(Context context, String address) {
		super(context, address);
		TAG = "BluetoothClient";
		// Without a default adapter mDevice stays null, and connect then returns false.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			mDevice = adapter.getRemoteDevice(address);
			MSG_DEBUG("Constructor, Device: " + mDevice.getName() + " ( " + mDevice.getAddress() + " )");
		} else {
			MSG_ERROR("getDefaultAdapter fail");
		}
	}
	
	@Override
	public boolean connect() {
		if (mDevice == null) {
			return false;
		}
		
		MSG_DEBUG("connect, Device: " + mDevice.getName() + " ( " + mDevice.getAddress() + " ), State = " + mState);
		
		
		
		// A ConnectThread is cancelled only while the state is STATE_CONNECTING, but any
		// CommunicateThread is cancelled, so calling connect while connected drops the current
		// link before reconnecting.
		if (mState == STATE_CONNECTING) {
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}
		if (mCommunicateThread != null) {
			mCommunicateThread.cancel();
			mCommunicateThread = null;
		}
		
		mConnectThread = new ConnectThread(mDevice);
		mConnectThread.start();
		setState(STATE_CONNECTING);
		
		return true;
	}

	@Override
	public boolean cwrite(byte[] out) {
		CommunicateThread r;
		synchronized (this) {
			// State and thread are read together under the lock. The write itself runs outside the
			// lock, so a blocking stream write does not hold up disconnect or setConnectionState.
			if (mState != STATE_CONNECTED) return false;
			r = mCommunicateThread;
		}
		return r.write(out);
	}

	@Override
	public synchronized boolean disconnect() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mCommunicateThread != null) {
			mCommunicateThread.cancel();
			mCommunicateThread = null;
			
		}
		// Unlike setConnectionState, this sets STATE_DISCONNECTED without sending a state-change
		// broadcast.
		setState(STATE_DISCONNECTED);
		return true;
	}

	@Override
	protected void close() {
		
	}
	
	private synchronized void setConnectionState(int state, int reason) {
		
		MSG_DEBUG("setConnectionState, State = " + state + ", Reason = " + reason);
		
		// Cancelling closes the sockets and streams of both threads, including those of the thread
		// making this call.
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mCommunicateThread != null) {
			mCommunicateThread.cancel();
			mCommunicateThread = null;
		}
		setState(state);
		
		// Listeners receive the device address, the new state and one of the REASON_ codes.
		Intent intent = new Intent("com.bradario.Multimeter.MultimeterClient.action_client_state_changed");
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", mAddress);
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.STATE", state);
		intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.REASON", reason);
		mContext.sendBroadcast(intent);
		
		
	}
	
	private class ConnectThread extends Thread {
		private static final String TAG = "ConnectThread";
		private static final boolean Debug = true;
		
		private final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		private BluetoothDevice mDevice;
		private BluetoothSocket mSocket;
		
		public ConnectThread(BluetoothDevice device) {
			MSG_DEBUG("Create ConnectThread, Device: " + device.getName() + " ( " + device.getAddress() + " )");
			mDevice = device;
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				// Discovery is cancelled here and again just before connect, because an active
				// discovery slows RFCOMM connection setup.
				adapter.cancelDiscovery();
			}
			
			// Built with secure set to false, so the insecure RFCOMM variant is used; a null
			// result means reflection failed, and run then reports REASON_CONNECT_FAIL.
			mSocket = initSocket_byReflection(device, false);
			
		}
		
		private void MSG_DEBUG(String msg) {
			if (Debug) Log.d(TAG, "[ Multimeter ][ " + TAG + " ] :: " + msg);
		}
		
		private void MSG_ERROR(String msg) {
			Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
		}
		
		@Override
		public void run() {
			MSG_DEBUG("run, Connect to: " + mDevice.getName() + " ( " + mDevice.getAddress() + " )");
			
			setName("ConnectThread - " + mDevice.getAddress());
			
			if (mSocket == null) {
				MSG_ERROR("mSocket == null");
				setConnectionState(STATE_DISCONNECTED, REASON_CONNECT_FAIL);
				return;
			}
			
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				adapter.cancelDiscovery();
			}
			try {
				// connect blocks until the link is up, or fails with IOException, including when
				// cancel closes the socket from another thread.
				mSocket.connect();
			} catch (IOException e) {
				
				MSG_ERROR("connect failed, Exception:" + e);
				
				try {
					mSocket.close();
				} catch (IOException e2) {
					
					MSG_ERROR("close failed, Exception:" + e2);
				}
				setConnectionState(STATE_DISCONNECTED, REASON_CONNECT_FAIL);
				return;
			}
			
			// mConnectThread is cleared first so the setConnectionState call below does not close
			// the socket just connected. The lock is held until mCommunicateThread is set, so
			// cwrite and disconnect never see state 3 without it.
			synchronized (BluetoothClient.this) {
				mConnectThread = null;
				setConnectionState(STATE_CONNECTED, REASON_CONNECT_SUCCESS);
				
				mCommunicateThread = new CommunicateThread(mSocket);
				mCommunicateThread.start();
			}
		}
		
		public void cancel() {
			MSG_DEBUG("cancel, Device: " + mDevice.getName() + " ( " + mDevice.getAddress() + " )");
			
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException e) {
				
				MSG_ERROR("close failed, Exception:" + e);
			}
		}
	}
	
	private class CommunicateThread extends Thread {
		private static final String TAG = "CommunicateThread";
		private static final boolean Debug = true;
		 
		
		private BluetoothDevice mDevice;
		private BluetoothSocket mSocket;
		private InputStream mInStream;
		private OutputStream mOutStream;
		
		public CommunicateThread(BluetoothSocket socket) {
			mSocket = socket;
			mDevice = mSocket.getRemoteDevice();
			MSG_DEBUG("Create ConnectThread, Device: " + mDevice.getName() + " ( " + mDevice.getAddress() + " )");
			
			try {
				mInStream = socket.getInputStream();
				mOutStream = socket.getOutputStream();
			} catch (IOException e) {
				MSG_ERROR("getInputStream / getOutputStream failed, Exception:" + e);
				mInStream = null;
				mOutStream = null;
			}
			
		}
		
		private void MSG_DEBUG(String msg) {
			if (Debug) Log.d(TAG, "[ Multimeter ][ " + TAG + " ] :: " + msg);
		}
		
		private void MSG_ERROR(String msg) {
			Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
		}
		
		@Override
		public void run() {
			MSG_DEBUG("run, Communicate with: " + mDevice.getName() + " ( " + mDevice.getAddress() + " )");
			byte[] buffer = new byte[1024];
			int bytes;
			
			
			// checkAuthorization consumes the first 360 bytes of the stream and has already
			// reported the disconnect by the time it returns false.
			if( !checkAuthorization() )
				return;
			
			// The timer starts only once the handshake has passed.
			timer.start();
			
			while (true) {
				try {
					// buffer is reused on every read, so only its first bytes entries are new
					// data; a read failure ends the loop and is reported as
					// REASON_CONNECTION_LOST.
					bytes = mInStream.read(buffer);
					
					handleReceivedData_B35(BluetoothClient.this, buffer, bytes);
					
				} catch (IOException e) {
					MSG_ERROR("read failed / connnection lost, Exception:" + e);
					setConnectionState(STATE_DISCONNECTED, REASON_CONNECTION_LOST);
					break;
				}
			}
		}
		
		public boolean write(byte[] buffer) {
			try {
				// Each successful write is broadcast with its bytes and length; a failed write
				// returns false without changing the connection state.
				mOutStream.write(buffer);
				
				
				Intent intent = new Intent("com.bradario.Multimeter.MultimeterClient.action_data_send");
				intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", mAddress);
				intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_LENGTH", buffer.length);
				intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA", buffer);
				mContext.sendBroadcast(intent);
				return true;
			} catch (IOException e) {
				
				MSG_ERROR("write failed, Exception:" + e);
				return false;
			}
		}
		
		public void cancel() {
			MSG_DEBUG("cancel, Device: " + mDevice.getName() + " ( " + mDevice.getAddress() + " )");
			
			try {
				this.sleep(100);
				mInStream.close();
				mOutStream.close();
				mSocket.close();
			} catch (IOException e) {
				MSG_ERROR("close failed, Exception:" + e);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		/* Reads the 360-byte handshake block and checks the device signature at offset 320. */
		protected boolean checkAuthorization() {
			
			byte[] handshake = new byte[360];
			// n holds the last read count and p the number of bytes filled so far. A read of -1 at
			// end of stream moves p back by one and the next pass breaks, leaving the unfilled
			// bytes at zero.
			int n = 0, p = 0;
			int block = 40;
			
			while (p < 360) {
				if (n < 0) {
					break;
				}
				// 360 is a multiple of 40, so block shrinks only after short reads: at p = 350,
				// for example, only 10 more bytes are requested.
				if ((360 - p) < block)
					block = 360 - p;
				try {
					n = mInStream.read(handshake, p, block);
					p += n;
					
				} catch (IOException e) {
					
					MSG_ERROR("read failed / check machine, Exception:" + e);
					setConnectionState(STATE_DISCONNECTED, REASON_DEVICE_UNAUTHORIZE);
					return false;
				}
			}
			
			String signature = "+3457 o1l2p.";
			// The signature is 12 characters, so bytes 320 to 331 are decoded with the platform
			// default charset and compared exactly.
			String result = new String(handshake, 320, signature.length());
			boolean authorize = result.equals(signature);
			// The hardware version sits at offset 280, is the same length as the signature and is
			// trimmed of padding.
			String hardwareVer = new String(handshake, 280, signature.length()).trim();
			
			// The hardware version is broadcast under the CLIENT extra before the signature result
			// is acted on, so it is sent for rejected devices too.
			Intent intent = new Intent("MultimeterClient.action_view_firmware_update");
			intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", hardwareVer);
			mContext.sendBroadcast(intent);
			
			if (!authorize) {
				
				setConnectionState(STATE_DISCONNECTED, REASON_DEVICE_UNAUTHORIZE);
				return false;
			}
			return true;
		}
		
	}
	
	/**
	 * Prints the array to standard error as comma-separated signed bytes, tagging each row with
	 * the index of its last entry.
	 */
	private void Debug_RecievedData(byte[] arr2) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr2.length; i++) {
			sb.append(arr2[i]).append(",");
			// The first 360 entries, which are the handshake, print in rows of 40; after that a
			// row ends at the last entry or before the next sign byte.
			if (i < 360) {
				if ((i + 1) % 40 == 0) {
					System.err.println(sb.toString() + "(" + i + "),");
					sb = new StringBuilder();
				}
			} else {
				if ((i + 1) == arr2.length) {
					System.err.println(sb.toString() + "(" + i + "),");
					break;
				}
				// 43 = '+', 45 = '-'
				if (arr2[i + 1] == 43
						|| arr2[i + 1] == 45) {
					System.err.println(sb.toString() + "(" + i + "),");
					sb = new StringBuilder();
				}
			}
		}
		sb.append("over");
		
	}
	
	/**
	 * Creates an RFCOMM socket on channel 1 through reflection.
	 */
	public BluetoothSocket initSocket_byReflection(BluetoothDevice device, boolean secure) {
		
		BluetoothSocket mSocket = null;
		String methodName = "createRfcommSocket";
		
		// true selects createRfcommSocket and false selects createInsecureRfcommSocket; both are
		// looked up with a single int channel parameter.
		if (secure) {
			methodName = "createRfcommSocket";
		} else {
			methodName = "createInsecureRfcommSocket";
		}
		
		try {
			Method m = device.getClass().getMethod(methodName, new Class[] { int.class });
			// Any of the reflection failures caught below leaves mSocket null after its stack
			// trace is printed.
			mSocket = (BluetoothSocket) m.invoke(device, 1);
			
		} catch (SecurityException e3) {
			e3.printStackTrace();
		} catch (NoSuchMethodException e3) {
			e3.printStackTrace();
		} catch (IllegalArgumentException e3) {
			e3.printStackTrace();
		} catch (IllegalAccessException e3) {
			e3.printStackTrace();
		} catch (InvocationTargetException e3) {
			e3.printStackTrace();
		}
		
		return mSocket;
	}

	@Override
	public void sendCommand(int id, byte[] cmds) {
		
	}

	
}
