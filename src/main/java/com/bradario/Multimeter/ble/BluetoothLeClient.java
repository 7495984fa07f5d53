/*
 * Connects to a multimeter over Bluetooth LE, finds the meter's characteristics, reads its device
 * info, runs an identity check and passes notified data to the handlers inherited from
 * MultimeterClient. The path runs: connect() starts a GATT connection, then
 * onConnectionStateChange requests service discovery, then onServicesDiscovered stores the
 * characteristics and queues the info read, and onCharacteristicRead then checks the series,
 * starts ID_VERIFY once per connection and calls the callback. GATT operations are serialized
 * through cmdQueue: each completion callback clears isSending and calls nextCmd. sendCommand
 * stores its id in mCommandId, and the read and write callbacks use that shared field to decide
 * what a reply means.
 */
package com.bradario.Multimeter.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.bradario.Multimeter.MultimeterClient;
import com.bradario.Multimeter.ble.command.BGattCharWrap;
import com.bradario.Multimeter.ble.command.ConcurrentCmdQueue;
import com.bradario.Multimeter.ble.encrypt.BleClientIdentityVerify;
import com.bradario.Multimeter.ble.encrypt.MD5For32;
import com.bradario.Multimeter.tools.EndianUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BluetoothLeClient extends MultimeterClient {

	private final static String TAG = BluetoothLeClient.class.getSimpleName();

    /**
     * Intent actions and the extra key used only by the two broadcastUpdate helpers; connection
     * state goes out under a different action in setBleConnectState.
     */
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	

    /**
     * Parsed once from BluetoothleGattAttributes. UUID_SERVICE_READ marks the characteristic whose
     * notifications carry meter data; the heart-rate UUID only changes how broadcastUpdate formats
     * a value.
     */
    public final static UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString(BluetoothleGattAttributes.HEART_RATE_MEASUREMENT);
    public final static UUID UUID_SERVICE_READ =
            UUID.fromString(BluetoothleGattAttributes.BM35_BLE_SERVICE_READ);
    public final static UUID UUID_SERVICE_WRITE =
            UUID.fromString(BluetoothleGattAttributes.BM35_BLE_SERVICE_WRITE);
    
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * This address and mBluetoothGatt decide whether connect(address) reuses the existing GATT
     * object. close() nulls mBluetoothGatt, so after it a fresh connectGatt is made even for the
     * same address.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    
    /**
     * Mirrors the last state passed to setBleConnectState; this class writes it but never reads
     * it.
     */
    private int mConnectionState = STATE_DISCONNECTED;

	private static final String LIST_NAME = "NAME";
	private static final String LIST_UUID = "UUID";
	/**
	 * Replaced on every successful service discovery, with one inner list per discovered service,
	 * in discovery order.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    
	/**
	 * All three are built once with the client and outlive reconnections; seriesInfo is reset by
	 * init() on each info read, and cmdQueue is emptied by close().
	 */
	private BleClientIdentityVerify idVerifier = new BleClientIdentityVerify( this );
	private BluetoothLeSeriesInfo seriesInfo = new BluetoothLeSeriesInfo();
	/**
	 * setCharacteristicNotification sets isSending true around its descriptor write, and every
	 * GATT completion callback sets it false before calling nextCmd.
	 */
	private ConcurrentCmdQueue  cmdQueue = new ConcurrentCmdQueue( this );

    public BluetoothLeClient( Context context, String address ) {

		super(  context, address );
	
	}
    
	/**
	 * With cb left null, a successful info read simply skips the onSetSeries call.
	 */
	public void setCallback( Callback cb )
	{
        this.cb = cb;
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
	    mContext.sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, //
			final BluetoothGattCharacteristic characteristic) {
	    final Intent intent = new Intent(action);

	    // This is special handling for the Heart Rate Measurement profile.  Data
	    // parsing is carried out as per profile specifications.
	    if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
	        // The format bit comes from the characteristic's properties. With bit 0 set, the value
	        // at offset 1 is read as UINT16, otherwise as UINT8. For properties 0x12, 0x12 & 0x01
	        // is 0, so one unsigned byte at offset 1 is read.
	        int flag = characteristic.getProperties();
	        int format = -1;
	        if ((flag & 0x01) != 0) {
	            format = BluetoothGattCharacteristic.FORMAT_UINT16;
	            MSG_DEBUG("Heart rate format UINT16.");
	        } else {
	            format = BluetoothGattCharacteristic.FORMAT_UINT8;
	            MSG_DEBUG("Heart rate format UINT8.");
	        }
	        final int heartRate = characteristic.getIntValue(format, 1);
	        MSG_DEBUG(String.format("Received heart rate: %d", heartRate));
	        intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
	    } else {
	        // For all other profiles, writes the data formatted in HEX.
	        final byte[] data = characteristic.getValue();
	        // A null or empty value sends the intent without EXTRA_DATA. Each byte becomes two
	        // uppercase hex digits and a space, so {0x41, 0x0A} gives "41 0A ". That text follows
	        // the bytes decoded as a String, on a new line.
	        if (data != null && data.length > 0) {
	            final StringBuilder stringBuilder = new StringBuilder(data.length);
	            for(byte byteChar : data)
	                stringBuilder.append(String.format("%02X ", byteChar));
	            intent.putExtra(EXTRA_DATA, new String(data) + "\n" +  stringBuilder.toString());
	        }
	    }
	    mContext.sendBroadcast(intent);
	}

    /**
     * Returns true only when both the manager and the adapter were obtained. The manager is cached
     * between calls, but the adapter is fetched again each time. connect(address) refuses to run
     * while the adapter is null.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                MSG_ERROR("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            MSG_ERROR("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * A true result means only that an attempt started and STATE_CONNECTING was broadcast. The
     * outcome arrives later in mGattCallback.onConnectionStateChange.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
        	MSG_ERROR("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) //
        		&& mBluetoothGatt != null) {
            // Reuse needs the same address and a GATT object that close() has not released. If
            // gatt.connect() refuses, false is returned with no broadcast here; the no-arg
            // connect() then broadcasts the failure.
            MSG_INFO("Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                setBleConnectState( STATE_CONNECTING , REASON_CONNECT_SUCCESS );
                MSG_INFO("Trying success");
                return true;
            } else {
                
                MSG_INFO("Trying false");
            	return false;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
        	MSG_ERROR("Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        MSG_INFO("Trying to create a new connection");
        // autoConnect is false, and every event of this connection is delivered to mGattCallback,
        // whose handlers work on the stored mBluetoothGatt.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        
        setBleConnectState( STATE_CONNECTING , REASON_CONNECT_SUCCESS );
        return true;
    }

    @Override
    public boolean connect(  ) {
    	MSG_INFO( "Before to initialize " );
        if (!initialize()) {
            MSG_ERROR("Unable to initialize Bluetooth");
            return false;
        }
        // the result of the connection attempt is reported through the state broadcasts
        if( !connect( mAddress ) ) {
        	// REASON_CONNECT_FAIL covers a null adapter, a refused reconnect and an unknown device
        	// alike.
        	setBleConnectState( STATE_DISCONNECTED, REASON_CONNECT_FAIL );
        	return false;
        }
        return true;
    }

    @Override
    public boolean disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
        	MSG_ERROR("BluetoothAdapter not initialized");
            return false;
        }
        mBluetoothGatt.disconnect();
 
        setBleConnectState( STATE_DISCONNECTED , REASON_CONNECTION_LOST );
        return true;
    }

    @Override
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            cmdQueue.clear();
        }
    }

    /**
     * Both helpers only forward to MD5For32; getByteToHexString is the one used to log replies in
     * the GATT callbacks.
     */
    public String getByteToHexString(final byte[] barr) {
		return MD5For32.byteToHexString(barr);
	}

	
	public String getByteToUpperHexString(final byte[] barr) {
		return MD5For32.byteToUpperHexString(barr);
	}
    
    
    /**
     * onSetSeries is called after each successful device-info read whose series passes
     * authorizedSerie, including reads after verification has already run.
     */
    public interface Callback
	{
    	public void onSetSeries(  );
	}
	Callback cb;


	@Override
	public boolean cwrite( byte[] out ) {
		// The write waits in cmdQueue behind any read or write in flight.
		if (mWriteCharac==null) {
			return false;
		} else {
			mWriteCharac.setValue(out);
			cmdQueue.send(new BGattCharWrap( mWriteCharac, BGattCharWrap.W ));
			return true;
		}
	}
    
	/**
	 * Updates the local field and the superclass state, then broadcasts. The CLIENT extra carries
	 * mAddress, so a receiver can tell which client changed.
	 */
	public void setBleConnectState( int cstate, int reason ) {
		mConnectionState = cstate;
		
		setState( cstate );
		
		// broadcast the event that is current state even it is same with old.
		Intent intent = new Intent( "com.bradario.Multimeter.MultimeterClient.action_client_state_changed" );
		intent.putExtra( "com.bradario.Multimeter.MultimeterClient.extra.CLIENT", mAddress );
		intent.putExtra( "com.bradario.Multimeter.MultimeterClient.extra.STATE", cstate );
		intent.putExtra( "com.bradario.Multimeter.MultimeterClient.extra.REASON", reason );
		mContext.sendBroadcast( intent );
	}    

    /**
     * Filled by displayGattServices by UUID and null until services are discovered. Only the
     * secure characteristic is public, and readSecureChar and writeSecureChar work on it.
     */
    private BluetoothGattCharacteristic mWriteCharac;
    public BluetoothGattCharacteristic mSecureCharac;
    private BluetoothGattCharacteristic mInfoCharac;
    
    
	/**
	 * Holds the id of the last sendCommand call so the read and write callbacks can tell which
	 * command a reply belongs to. It is reset to -1 after a reply from the secure characteristic
	 * and after any failed read, but not after a write.
	 */
	int mCommandId = -1;
	@Override
	public void sendCommand( int id, byte[] cmds ) {
		// Set before anything is queued, because the callbacks run later and read it. A second
		// call before the first reply overwrites it, and that reply is then handled as the newer
		// command.
		mCommandId = id;
		switch( id ) {
		case ID_VERIFY:
		{
			// Writes step 1 (the flag is true for devices not using the B35 chip protocol), then
			// queues the step-2 read. Its reply reaches checkAuthorization3_compare in
			// onCharacteristicRead. cmds is ignored here.
			idVerifier.checkAuthorization1_write(  !seriesInfo.isUsingB35ChipProtocol(  ) );
			idVerifier.checkAuthorization2_read(  );
			break;
		}
	    case READ_DEVICEINFO:
	    {
	    	// cmds is ignored; the reply is parsed in the info branch of onCharacteristicRead.
	    	readDeviceInfo(  );
	    	break;
	    }
		case WRITE_STARTRECORD:
			writeSecureChar( cmds );
		break;

		case WRITE_READFLASH:
		{
			writeSecureChar( cmds );
			// The transmit state changes as soon as the write is queued, before the write
			// completes.
			setTransmitState( STATE_TRANSMIT_FLASH );
			break;
		}
		case WRITE_READLEN:
			writeSecureChar( cmds );
			// The read is queued right behind the write. Its reply is decoded in
			// onCharacteristicRead into a length and broadcast as action_read_progress_max.
			readSecureChar(  );
			break;
		case WRITE_STOP_RECORD:
			writeSecureChar( cmds );
			break;
		case WRITE_RENAME_CMD:
			writeSecureChar( cmds );
			break;
		// Any other id, including WRITE_STOP_RECORD and WRITE_RENAME_CMD above, is only a write of
		// cmds to the secure characteristic.
		default:
			writeSecureChar( cmds );
			break;
		}
		
	}
	
	private void readDeviceInfo(  ) {
		// With no info characteristic, nothing is queued, yet mCommandId already holds
		// READ_DEVICEINFO. No callback follows, so no failure is reported.
		if (  mInfoCharac != null ) {
			MSG_INFO( "readChar2_deviceInfo" );
			cmdQueue.send(new BGattCharWrap( mInfoCharac, BGattCharWrap.R ));
		}
	}
	
	public void readSecureChar(  ) {
		if ( mSecureCharac != null ) {
			MSG_INFO( "readChar1" );
			cmdQueue.send(new BGattCharWrap( mSecureCharac, BGattCharWrap.R ));
		}
	}
	
	
	/**
	 * Does nothing before discovery. Otherwise it stores the bytes on the shared characteristic
	 * object and queues a wrapper that refers to that same object.
	 */
	public void writeSecureChar( byte[] cmd ) {
		if ( mSecureCharac != null ) {
			mSecureCharac.setValue( cmd );
			MSG_INFO( "writeChar1" );
			cmdQueue.send(new BGattCharWrap( mSecureCharac, BGattCharWrap.W ));
		}
	}
		

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 * The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
	    // Goes straight to BluetoothGatt without cmdQueue and ignores whether the request was
	    // accepted. The value arrives in onCharacteristicRead.
	    if (mBluetoothAdapter == null || mBluetoothGatt == null) {
	        MSG_ERROR("BluetoothAdapter not initialized");
	        return;
	    }
	    mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Write to a given characteristic
	 * @param characteristic
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {

	    if (mBluetoothAdapter == null || mBluetoothGatt == null) {
	        MSG_ERROR("BluetoothAdapter not initialized");
	        return;
	    }
	    mBluetoothGatt.writeCharacteristic(characteristic);
	}
	
	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic Characteristic to act on.
	 * @param enabled If true, enable notification.  False otherwise.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
											  boolean enabled) {
	    if (mBluetoothAdapter == null || mBluetoothGatt == null) {
	        MSG_ERROR("BluetoothAdapter not initialized");
	        return;
	    }
	    // This only routes notifications to onCharacteristicChanged on this side. The device
	    // starts sending only after its client configuration descriptor is written below.
	    mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);


	    // Heart Rate Measurement and the meter's reading characteristic notify only once their
	    // client configuration descriptor is written. The queue waits for that write to finish.
	    if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid()) || UUID_SERVICE_READ.equals(characteristic.getUuid())) {
	        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
	                UUID.fromString(BluetoothleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
	        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	        // isSending is raised before the write so nothing else starts while it runs. It is
	        // lowered again if the write is refused, because no onDescriptorWrite would come to
	        // release the queue.
	        cmdQueue.isSending = true;
	        if (!mBluetoothGatt.writeDescriptor(descriptor)) cmdQueue.isSending = false;
	    }
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	private List<BluetoothGattService> getSupportedGattServices() {
	    // Null before the first connect or after close(); displayGattServices returns early on
	    // null.
	    if (mBluetoothGatt == null) return null;

	    return mBluetoothGatt.getServices();
	}
	
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	        // Only newState is checked; status is ignored in both branches.
	        if (newState == BluetoothProfile.STATE_CONNECTED) {
	            MSG_INFO("Connected to GATT server.");
	            // Attempts to discover services after successful connection.
	            MSG_INFO("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
	        	// CONNECTED goes out once discovery has been requested. The characteristics cannot
	        	// be used until onServicesDiscovered has run.
	        	setBleConnectState( STATE_CONNECTED, REASON_CONNECT_SUCCESS );

	        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	        	// DISCONNECTED goes out first with REASON_CONNECT_FAIL. disconnect() then sends a
	        	// second DISCONNECTED with REASON_CONNECTION_LOST while mBluetoothGatt is still
	        	// set, and close() releases it and clears the queue.
	        	setBleConnectState( STATE_DISCONNECTED, REASON_CONNECT_FAIL );
	        	disconnect( );
	        	close();
	            MSG_INFO("Disconnected from GATT server.");
	            
	            // Clearing this makes the first successful info read of the next connection run
	            // ID_VERIFY again.
	            seriesInfo.setCheckIdOnce( false );
	        }
	    }

	    @Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	    	MSG_INFO( "onServicesDiscovered status: " + status );
	        // A failed discovery queues nothing, so the info read and the identity check never
	        // start.
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	        	displayGattServices( getSupportedGattServices(  ) );
	        	// Runs after displayGattServices, so mInfoCharac is set and the notification
	        	// descriptor write was requested first.
	        	sendCommand( READ_DEVICEINFO, null /*readDeviceInfo*/ );
	        }
	    }
	    
	    @Override
	    public void onCharacteristicRead(BluetoothGatt gatt, 
	            BluetoothGattCharacteristic characteristic,
	            int status) {
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	        	// The queue is released before the reply is decoded, so the next operation may
	        	// already be under way during the work below.
	        	cmdQueue.isSending = false;
	        	cmdQueue.nextCmd();
	        	byte[] barr = characteristic.getValue( );
                String hex = getByteToHexString(barr);  
                String str = new String(barr);  
                // Matching relies on string equality with UUID.toString, which gives lowercase
                // hex.
                String servcharName = characteristic.getUuid().toString();
                
            	if( servcharName.equals(BluetoothleGattAttributes.BM35_BLE_SERVICE_SECURE) ) {

    	            // ID_VERIFY passes the reply on and WRITE_READLEN broadcasts its length; the other cases just log it.
    	            switch( mCommandId ){
            		case ID_VERIFY:
        				MSG_INFO("onCharRead reach check3 " );
        	            idVerifier.checkAuthorization3_compare(  characteristic  );
    					break;
    				case WRITE_READFLASH:
    					MSG_INFO("onCharRead.readFlash:" + str);
    					break;
    				case WRITE_STARTRECORD:
    					MSG_INFO("onCharRead.startRecord:" + str);
    					break;
    				case WRITE_READLEN:
    				{
    					// The length is decoded with EndianUtil.ByteArrToIntL and sent as the
    					// progress maximum, for example to size a flash transfer.
    					int len = EndianUtil.ByteArrToIntL(barr);
            			Intent readlenInt = new Intent( "action_read_progress_max" );
            			readlenInt.putExtra("extra_read_progress_max",  len );
            			mContext.sendBroadcast( readlenInt );
    					MSG_INFO("onCharRead.readlen:" + hex + ",len:" + len );
    					
    					break;
    				}
    	            }
                    // Reset after any secure-characteristic reply, even for ids with no case
                    // above.
                    mCommandId = -1;
            	} else if( servcharName.equals(BluetoothleGattAttributes.BM35_BLE_SERVICE_INFO) ) {
            		// Info layout as used below: byte 0 is the series, byte 1 the power left,
            		// bytes 2 to 4 the firmware version, and byte 5 the flash record flag. Each
            		// field is only applied when enough bytes arrived. An unauthorised series
            		// closes the link and queues nothing more.
            		byte[] info = characteristic.getValue(  );
            		MSG_INFO( "read char2 info# len:" + info.length );
            		//(byte)series (byte)powerLeft (byte)3(sofrVersion) ( byte ) flashRecordSupportable
            		seriesInfo.init(  );
            		if( info != null && info.length >= 1 ) {
						// Java bytes are signed, so 0xC8 arrives as -56. The same applies to
						// powerLeft below.
						int series = info[ 0 ];
						seriesInfo.setSeries( series );
						MSG_INFO( "read info# series:" + series );
            		}
            		// The check also runs when the reply was too short to set a series. Failing it
            		// ends the connection before the power, firmware, ID_VERIFY and callback
            		// steps.
            		if( !seriesInfo.authorizedSerie(  ) ) {
            			failToVerify( REASON_SERIES_UNAUTHORIZE );
            			return;
            		}
            		
            		if( info != null && info.length >= 2 ) {
            			int powerLeft = info[ 1 ];
            			seriesInfo.setBattaryPostSupportable( powerLeft );
            			Intent intent = new Intent( "com.bradario.Multimeter.MultimeterChannelView.action_battary_update" );
            			intent.putExtra( "com.bradario.Multimeter.MultimeterChannelView.extra_battary_value", powerLeft );
            			mContext.sendBroadcast( intent );

            			MSG_INFO( "read info# powerLeft:" + powerLeft );
            		}
            		
            		if( info != null && info.length >= 5 ) {
            			byte[] fv = { info[ 2 ], info[ 3 ], info[ 4 ] };

            			seriesInfo.readFirmwareVersion( fv );

            			MSG_INFO( "read info# firmVersion:" + seriesInfo.getFirmwareVersionLabel(  ) );
            			
            		}
            		
            		if( info != null && info.length >= 6 ) {
						// 0xFF reads as -1 and marks flash recording unsupported. Values other
						// than -1, 0 and 1 leave the flags as init() set them.
						switch( info[ 5 ] ) //flashRecordSupportable
						{
						case -1:
							seriesInfo.setFlashRecordSupportable( false );
							break;
						case 0: //have no record data
							seriesInfo.setFlashRecordSupportable( true );
							break;
						case 1:
						{
							seriesInfo.setFlashRecordSupportable( true );
							seriesInfo.setOnFlashRecordStatus( true );
							Intent intent = new Intent( "com.bradario.Multimeter.MultimeterChannelView.action_in_flash_record" );
							intent.putExtra( "com.bradario.Multimeter.MultimeterClient.extra.CLIENT", mAddress );
							mContext.sendBroadcast( intent );
							break;
						} //have inflash datas
						}
						MSG_INFO( "read info# supportFlashRecord? " + seriesInfo.isSupportFlashRecord(  ) );
            		}
            		
            		
            		// The flag is set before sending, so later info reads on the same connection
            		// skip verification. It is cleared on disconnect.
            		if( !seriesInfo.isCheckIdOnce(  ) ) {
                		seriesInfo.setCheckIdOnce( true );
            			sendCommand( ID_VERIFY, null /*check1, after set, check3*/ );
            		}
            		
                    // Runs on every info read that passes the series check, whether or not
                    // ID_VERIFY was sent just now.
                    if(cb!=null) cb.onSetSeries();
            	}
	        } else {
	            // mCommandId is READ_DEVICEINFO only after the info read started by sendCommand, so a
	            // failed info read ends the connection with reason 6.
	            switch( mCommandId ){
	            case ID_VERIFY:
	            	failToVerify( REASON_DEVICE_UNAUTHORIZE );
    				MSG_INFO("onCharRead.ID_VERIFY failed");
					break;
	            case READ_DEVICEINFO:
	            	failToVerify( REASON_SERIES_UNAUTHORIZE );
	            	break;
				case WRITE_READFLASH:
					MSG_INFO("onCharRead.READFLASH failed");
					break;
				case WRITE_STARTRECORD:
					MSG_INFO("onCharRead.STARTRECORD failed");
					break; 
				case WRITE_READLEN:
					MSG_INFO("onCharReadF.READLEN failed");
					break;
	            }
	            // After any failed read, the id is reset and pending operations are dropped;
	            // isSending is not lowered on this path.
	            mCommandId = -1;       	

                cmdQueue.clear();
	            
	        }
	    }

		@Override
	    public void onCharacteristicWrite(BluetoothGatt gatt,
	                            BluetoothGattCharacteristic characteristic,
	                            int status) {
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	        	// Unlike a read reply, a write reply leaves mCommandId in place, so the read
	        	// queued after a WRITE_READLEN write still sees WRITE_READLEN.
	        	cmdQueue.isSending = false;
	        	cmdQueue.nextCmd();
	            byte[] onWriteArr = characteristic.getValue();
	            String servcharName = characteristic.getUuid().toString();
	            if( servcharName.equals(BluetoothleGattAttributes.BM35_BLE_SERVICE_SECURE) ) {
                    
	                String hex = getByteToHexString(onWriteArr);  
	                switch( mCommandId ){
	                case ID_VERIFY:
	                    MSG_INFO( "onCharWrite.mixCdBuff:"+hex );
	                	break;
	                case WRITE_READFLASH:
	                    MSG_INFO( "onCharWrite.READFLASH:"+new String( onWriteArr ));
	                	break;
	                case WRITE_READLEN:
	                    MSG_INFO( "onCharWrite.READLEN:"+hex );
	                	break;
	                case WRITE_STARTRECORD:
	                    MSG_INFO( "onCharWrite.STARTRECORD:"+new String( onWriteArr ));
	                	break;
	                }
	            }
            } else {
                switch( mCommandId ){
                case ID_VERIFY:
                	// Only a failed verification write ends the connection; failures for other ids
                	// are just logged.
                	failToVerify( REASON_DEVICE_UNAUTHORIZE );
                    MSG_INFO( "onCharWrite.ID_VERIFY failed" );
                	break;
                case WRITE_STARTRECORD:
                    MSG_INFO( "onCharWrite.STARTRECORD failed" );
                	break;
                case WRITE_READFLASH:
                    MSG_INFO( "onCharWrite.READFLASH failed" );
                	break;
                case WRITE_READLEN:
                    MSG_INFO( "onCharWrite.READLEN failed" );
                	break;
                }

                // Operations still queued are dropped after a failed write. mCommandId keeps its
                // value here.
                cmdQueue.clear();
            }
	    }

	    @Override
	    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
	    	// The descriptor write held the queue; the info read queued behind it goes out now.
	    	cmdQueue.isSending = false;
	    	// status is not checked, so a failed descriptor write also releases the queue.
	    	cmdQueue.nextCmd();
	    }

	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt,
	            BluetoothGattCharacteristic characteristic) {

	    	// Notifications are dropped while idVerifier.onAuthorise is false. Otherwise the B35
	    	// protocol wins over flash transmit, and the common handler takes the rest.
	    	if( idVerifier.onAuthorise ) {
	    		byte[] data = characteristic.getValue();
	    		
				if( seriesInfo.isUsingB35ChipProtocol(  ) ) {
					handleReceivedData_B35( BluetoothLeClient.this, data, data.length );
				} else if( isOnFlashTransmit(  ) ) {
				    handleReceivedData_flash2( BluetoothLeClient.this, data, data.length );
				} else {
					handleReceivedData_common( BluetoothLeClient.this, data, data.length );
				}
				
			}
	    }

	    // Logs at error level, and only for non-empty data.
	    private void printlnByteToHexString( final byte[] data ) {
			if( data != null && data.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(data.length);
				for(byte byteChar : data)
				    stringBuilder.append(String.format("%02X ", byteChar));
				MSG_ERROR( "onGetData" + "  HexString:" + stringBuilder.toString() );
			}
	    }
	};

	// Collects the characteristics of the discovered services and keeps the ones used by the meter.
	private void displayGattServices( List<BluetoothGattService> gattServices ) {
		if( gattServices == null ) return;

		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		// Rebuilt on each call; the name/UUID maps built alongside it live only inside this
		// method.
		mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		for( BluetoothGattService gattService : gattServices ) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			String uuid = gattService.getUuid(  ).toString(  );
			currentServiceData.put( LIST_NAME, BluetoothleGattAttributes.lookup( uuid, "unknownService" ) );
			currentServiceData.put( LIST_UUID, uuid );
			gattServiceData.add( currentServiceData );

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics(  );
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

			for( BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics ) {
				charas.add( gattCharacteristic );
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid(  ).toString(  );
				currentCharaData.put( LIST_NAME, BluetoothleGattAttributes.lookup( uuid, "unknownChara" ) );
				currentCharaData.put( LIST_UUID, uuid );
				gattCharacteristicGroupData.add( currentCharaData );

				// setCharacteristicNotification also writes this characteristic's client
				// configuration descriptor, so the meter sends its notifications.
				if( BluetoothleGattAttributes.BM35_BLE_SERVICE_READ.equals( uuid ) ) {
					// This runs during the loop, so the descriptor write begins before
					// onServicesDiscovered queues the info read.
					setCharacteristicNotification( gattCharacteristic, true );
				}
				if( BluetoothleGattAttributes.BM35_BLE_SERVICE_WRITE.equals( uuid ) ) {
					// If several services carry the same characteristic UUID, the last one found
					// is kept in each field.
					mWriteCharac = gattCharacteristic;
				}
				if( BluetoothleGattAttributes.BM35_BLE_SERVICE_SECURE.equals( uuid ) ) {
					mSecureCharac = gattCharacteristic;
					MSG_INFO( "Verify Charf1 OK" );
				}
				if( BluetoothleGattAttributes.BM35_BLE_SERVICE_INFO.equals( uuid ) ) {
					mInfoCharac = gattCharacteristic;
					MSG_INFO( "Info Charf2 OK" );
				}
			}
			mGattCharacteristics.add( charas );
			gattCharacteristicData.add( gattCharacteristicGroupData );
		}
	}
	
	/**
	 * Broadcasts the specific reason first. disconnect() then sends DISCONNECTED with
	 * REASON_CONNECTION_LOST, and close() releases the GATT object and clears the queue. The
	 * callbacks call it on series and identity failures.
	 */
	public void failToVerify( int reason ) {
		setBleConnectState( STATE_DISCONNECTED, reason );
		disconnect(  );
		close(  );
	} 
	
	/**
	 * Returns the live object, not a copy; it changes with each info read and each reset.
	 */
	public BluetoothLeSeriesInfo getBleSeries(  ) {
		return seriesInfo;
	}
}
