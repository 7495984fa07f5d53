/*
 * Serializes GATT reads and writes through BluetoothLeClient. send dispatches a command at once
 * when idle and otherwise queues it, and nextCmd later dispatches the head of the queue. The
 * isSending flag is set on each dispatch and gates both paths, so queued commands move only after
 * isSending is set back to false and nextCmd is called.
 */
package com.bradario.Multimeter.ble.command;

import android.util.Log;

import com.bradario.Multimeter.ble.BluetoothLeClient;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConcurrentCmdQueue {
	
	public boolean isSending = false ;

    /**
     * Static, so every ConcurrentCmdQueue instance shares one queue, and clear empties it for all
     * of them.
     */
    public static final Queue<BGattCharWrap> sQueue = new ConcurrentLinkedQueue<BGattCharWrap>();

    private String TAG = "ConcurrentCmdQueue";
	private static final boolean DEBUG = false;
	private static final boolean INFO = true;
	private BluetoothLeClient bleClient;
	
	public ConcurrentCmdQueue(BluetoothLeClient blec){
		bleClient = blec;
	}

    public synchronized void send(BGattCharWrap c){
    	// Both conditions are needed: dispatching while items are waiting would let this command
    	// overtake them, and dispatching while isSending is set would start a second operation.
    	if(sQueue.isEmpty() && !isSending){
    		dohandle(c);
    		MSG_INFO("send#dohandle;");
    	}else{
    		sQueue.add(c);
    		MSG_INFO( "send#Queue.add(o);" );
    	}
    }

    private synchronized void dohandle(BGattCharWrap c){
    	if (c instanceof BGattCharWrap) {
    		isSending = true;
        	switch (c.methodType) {
			case BGattCharWrap.W:
				bleClient.writeCharacteristic(c.characteristic);
				break;
			case BGattCharWrap.R:
				bleClient.readCharacteristic(c.characteristic);
				break;
			default:
				break;
			}
        } else {
        	nextCmd();
        }
    }

    public synchronized void nextCmd(){
		if(!sQueue.isEmpty() && !isSending){
			dohandle(sQueue.poll());
		}
    }
    
    public void clear(){
    	sQueue.clear();
    }

	private void MSG_DEBUG(String msg) {
		if (DEBUG)
			Log.d(TAG, "[ Multimeter ][ " + TAG + " ] :: " + msg);

	}

	private void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
	}

	private void MSG_INFO(String msg) {
		if (INFO)
			Log.i(TAG, "[ " + TAG + " ] $$$:: " + msg);
	}

}
