/*
 * Takes offline flash records that arrive as raw byte chunks and pairs them into two-byte words.
 * Runs of 0xFFFF marker words mark where a recorded block opens and where it closes. Words between
 * the markers are buffered. When the block closes, doEndJob switches the client back to real-time
 * transmission, decodes the buffer into MultimeterReceivedData entries and writes them to a UTF-16
 * CSV file on external storage. Gear words set the prefix, function and decimal state that later
 * value words are decoded with, so words must be parsed in arrival order. Progress and completion
 * are announced by broadcast intents.
 */
package com.bradario.Multimeter.model.data;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.bradario.Multimeter.MultimeterClient;
import com.bradario.Multimeter.MultimeterReceivedData;
import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.bradario.Multimeter.tools.ByteTool;
import com.bradario.Multimeter.tools.DateUtil;
import com.bradario.Multimeter.tools.EndianUtil;
import com.brinodex.MultimeterBLE.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OfflineDataModelVariant 
{
    private static final boolean INFO = true;
    private static final boolean DEBUG = false;
    
	private static final int ERROR_NONE = 0;
    
    /**
     * Every record, marker, gear word and value is exactly this many bytes, so chunks are consumed
     * two bytes at a time.
     */
    private static final int FLASH_ONE_DATA_LENGTH = 2;
    
    private MultimeterClient mClient;
    
    /**
     * A trailing odd byte from the previous chunk is kept here and put in front of the next chunk,
     * so a word split across two chunks is still paired.
     */
    private byte[] mDataLeft_flash;
    private int mDataLeftLength_flash = 0;
    
    /**
     * Counts marker words: up by one per marker while idle, down by one per marker while
     * collecting.
     */
    private int mMarkCount = 0;
    /**
     * The previous word's onGetting, kept so a collecting-to-idle transition can be detected and
     * doEndJob is run once.
     */
    private boolean lastGetting = false;
    private boolean onGetting = false;
    private boolean onMark = false;
    
    /**
     * Until the first gear word arrives, value words decode with decimal field 0, which gives a
     * plain integer, and with the placeholder func and unit strings below.
     */
    private short mGear = (short)0xF000;
    
    private String modeString = "FLM";
    private String funcString = "FLF";
    private String unitString = "FLU";
    
    private Context    mContext;
    
    private Date mStartOfflineRecTime;
    /**
     * Multiplied by a record's position to get its timestamp offset from mStartOfflineRecTime.
     */
    private int  mOfflineRecInterval = 0;
    
    @Deprecated
    private byte[] LenArr = new byte[4];
    @Deprecated
    private int LenPt = 0;
    
	/**
	 * Payload bytes collected between the open and close marker runs, held until parseFlashDatas
	 * empties it.
	 */
	private ArrayList<Byte> mValidDataBuf;
	private List<MultimeterReceivedData> sFlashDataList;
	private File sSavedFile;
	private String sSavedFileName = "";
	
	private String TAG = "OfflineDataModelVariant";
	
	public OfflineDataModelVariant(MultimeterClient client, Context context) {
		mClient = client;
		mContext = context;
		sFlashDataList = new ArrayList<MultimeterReceivedData>();
		mValidDataBuf = new  ArrayList<Byte>();
	}

	/**
	 * Merges any carried byte with the new data, then walks the merged bytes word by word through
	 * the marker state machine. For example, 1 carried byte plus 4 new bytes gives 5 bytes: two
	 * words are handled and 1 byte is carried forward again.
	 */
	public void handleData(MultimeterClient client, byte[] data, int dataLength)
	{
		int result = 0;
		int leftLen;
		int i;
		
		if(client == null || data == null || dataLength <= 0)
		{			
			MSG_ERROR("handleReceivedData, Invalid argument");
			return;
		}
		else
		{
			// The buffer is sized exactly to carry plus new data, so array() below returns only
			// these bytes.
			ByteBuffer buffer = ByteBuffer.allocate(mDataLeftLength_flash + dataLength);
			if(mDataLeftLength_flash > 0 && mDataLeft_flash != null)
			{
				buffer.put(mDataLeft_flash);
			}
			buffer.put(data, 0, dataLength);
			
			byte[] tmp = buffer.array();
			
			leftLen = mDataLeftLength_flash + dataLength;
			i = 0;
			while(leftLen >= FLASH_ONE_DATA_LENGTH) 
			{
				byte byte1 = tmp[i++];
				byte byte2 = tmp[i++];				
				leftLen -= FLASH_ONE_DATA_LENGTH;
				
				lastGetting = onGetting;
				// A word is a marker only when both bytes are 0xFF.
				onMark = (((byte1&0xff) == 0xff) && ((byte2&0xff) == 0xff));
				
				if(onMark && !onGetting) 
				{
					MSG_DEBUG("enter.nowMark:" + onMark + ",c:" + mMarkCount);
					
					// The tenth marker seen while idle starts collecting. An eleventh consecutive
					// marker then counts as a closing marker and decrements.
					if((++mMarkCount) >= 10) {
						onGetting = true;
					} else {
						onGetting = false;
					}
				} 
				else if(onMark && onGetting)  
				{
					MSG_DEBUG("leave.nowMark:" + onMark + ",c:" + mMarkCount);
					
					// Collecting stops when the count falls back to 0. After ten opening markers,
					// ten closing markers end the block.
					if((--mMarkCount) > 0) {
						onGetting = true;
					} else {
						onGetting = false;
					}
				}
				
				// Marker words are never buffered, only payload words seen while collecting.
				if(onGetting && !onMark) 
				{
				    acceptValidFlashDatas(byte1, byte2);
				}
						
			    // doEndJob runs on the word that ends collection, before any later words in the
			    // same chunk are examined.
			    if(lastGetting && !onGetting) 
				{
			    	doEndJob();
				}						
			}
			
			if(result != ERROR_NONE)
			{			
				MSG_ERROR("handleReceivedData, Parse received data fail, result = " + result);
			}
			else
			{
				// leftLen can only be 0 or 1 here, because the loop consumes whole words.
				if(leftLen > 0)
				{
					ByteBuffer temp = ByteBuffer.allocate(leftLen);
					temp.put(tmp, i, leftLen);
					mDataLeft_flash = temp.array();			
					mDataLeftLength_flash = leftLen;
				}
				else
				{
					mDataLeft_flash = null;
					mDataLeftLength_flash = 0;
				}
			}
		}
	}

	/**
	 * Each buffered word also broadcasts a progress step of 2 bytes, so a listener can sum the
	 * steps into bytes received.
	 */
	void acceptValidFlashDatas(byte byte1, byte byte2) {
	    mValidDataBuf.add(Byte.valueOf(byte1));
        mValidDataBuf.add(Byte.valueOf(byte2));
        
        Intent intent = new Intent( "action_read_progress_value" );
        intent.putExtra( "extra_read_progress_value", FLASH_ONE_DATA_LENGTH );
        mContext.sendBroadcast( intent );
	}
	
    /**
     * Parsing must come before saving: parseFlashDatas fills sFlashDataList, which
     * saveFlashDatasAfterParsed writes out and then clears.
     */
    void doEndJob() 
    {
        LenPt = 0;
        mClient.setTransmitState(MultimeterClient.STATE_TRANSMIT_REAL_TIME);
        
        parseFlashDatas();
        
        // On a save failure this stores null, replacing any earlier file reference.
        sSavedFile = saveFlashDatasAfterParsed(mClient);
        
        MSG_INFO("@Flash data transmit over ,send broadcast to saveData");
        
        Intent intent = new Intent( "action_read_progress_end" );
        mContext.sendBroadcast( intent );
    }

    /**
     * Buffer layout: when the device series supports offline dates, an 8-byte start date and a
     * 4-byte interval come first. Then a 4-byte length, then the two-byte records.
     */
    void parseFlashDatas() 
    {
        if(mValidDataBuf == null || mValidDataBuf.size() == 0) return;
        MSG_INFO("@ParseFlashDatas");
        
        int i = 0, len = mValidDataBuf.size();
        byte[] arr = new byte[len];
        while(i < len) {
            arr[i] = mValidDataBuf.get(i);
            i++;
        }
        
        i = 0;
        
        // The cast requires the client to be a BluetoothLeClient; any other client type throws
        // here.
        BluetoothLeClient bleclient = (BluetoothLeClient)mClient;
        
        boolean onDate = bleclient.getBleSeries().isSurportOfflineDate();
        
        if(onDate == true) {
            mStartOfflineRecTime = parseDate(arr, i);
            MSG_ERROR("&&&&&&&&&&&&mStartOfflineRecTime:" + DateUtil.dateToStr(mStartOfflineRecTime));
            
            // 8 bytes of start date, then 4 bytes of interval
            i += 8;
            
            mOfflineRecInterval = parseInterval(arr, i);
            i += 4;
            
            MSG_ERROR("&&&&&&&&&&&&Interval:" + mOfflineRecInterval);
        }
        
        // This header length is only logged. The record loop is bounded by the real buffer size
        // below.
        len = EndianUtil.nextIntL(arr, i);
        i += 4;
        MSG_DEBUG("OfflineReceivedDataLen:" + len);
        
        len = mValidDataBuf.size();
        int id = 0;
        // An odd final byte is ignored, because a record needs both bytes.
        while(i+1 < len) {
            byte byte1 = arr[i++];
            byte byte2 = arr[i++];
            
            parseOneUnit(byte1, byte2, id);
            
            // id advances for gear words as well as values, so the timestamp of each value is
            // start plus interval times its position among all records.
            id++;
        }
        
        mValidDataBuf.clear();
        MSG_DEBUG("After parse mValidDataBuf size is:" + mValidDataBuf.size());
    }

    /**
     * A word whose high byte is 0xF0 to 0xF3 is a gear word and updates mGear and the func and
     * unit strings. Any other word is a reading decoded with the current gear.
     */
    private void parseOneUnit(byte byte1, byte byte2, int id) 
    {
        if((byte2 & 0xFC) == 0xF0) 
        {
            MSG_DEBUG("##### In Gear:");
            
            // byte2 is the high byte and byte1 the low byte, the same order used for value words.
            mGear = ByteTool.twoBytesToShort(byte2, byte1);

            String rate;
            // Bits 3 to 5 of the gear choose the metric prefix, from p at 0 up to G at 7.
            switch ((mGear&0x0038) >> 3) 
            {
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
            // Bits 6 to 9 choose the function and base unit. For example, gear 0xF062 has prefix
            // field 4 (no prefix), function field 1 (AC, volt) and decimal field 2.
            switch ((mGear&0x03C0) >> 6) 
            {
                case 0:
                    funcString = FuncUnit.DC.toString();
                    unitString = rate + mContext.getString(R.string.unit_volt);
                    break; 
                case 1:
                    funcString = FuncUnit.AC.toString();
                    unitString = rate + mContext.getString(R.string.unit_volt);
                    break;
                case 2:
                    funcString = FuncUnit.DC.toString();
                    unitString = rate + mContext.getString(R.string.unit_ampere);
                    break;
                case 3:
                    funcString = FuncUnit.AC.toString();
                    unitString = rate + mContext.getString(R.string.unit_ampere);
                    break;
                case 4:
                    funcString = FuncUnit.OHM.toString();
                    unitString = rate + mContext.getString(R.string.unit_ohm);
                    break;
                case 5:
                    funcString = FuncUnit.F.toString();
                    unitString = rate + mContext.getString(R.string.unit_farad);
                    break;
                case 6:
                    funcString = FuncUnit.Hz.toString();
                    unitString = rate + mContext.getString(R.string.unit_Hz);
                    break;
                case 7:
                    funcString = FuncUnit.Percent.toString();
                    // A duty reading takes no prefix, so rate is left out.
                    unitString = mContext.getString(R.string.unit_percent);
                    break;
                case 8:
                    funcString = FuncUnit.Centigrade.toString();
                    unitString = rate + mContext.getString(R.string.unit_centigrade);
                    break;
                case 9:
                    funcString = FuncUnit.Fahrenheit.toString();                    
                    unitString = rate + mContext.getString(R.string.unit_fahrenheit);
                    break;
                case 10:
                    funcString = FuncUnit.Diode.toString();
                    unitString = rate + mContext.getString(R.string.unit_volt);
                    break;
                case 11:
                    funcString = FuncUnit.Continuity.toString();                    
                    unitString = rate + mContext.getString(R.string.unit_ohm);
                    break;
                case 12:
                    // For hFE and ADP the unit column repeats the function label.
                    funcString = unitString = FuncUnit.HFEC.toString();                    
                    break;
                case 13:
                    funcString = unitString = FuncUnit.ADP.toString();
                    break;
                default:
                    funcString = "?";
                    unitString = "?";
            }
        } 
        else 
        {
            // The top bit of byte2 is the sign. The low 15 bits are the magnitude.
            short oneData = ByteTool.twoBytesToShort(byte2, byte1);
            
            boolean minus;
            if((byte2 >> 7) != 0)
            {
                minus = true;
            } else {
                minus = false;
            }
            double DATA = (oneData&0x7fff);
            
            String UorO;
            // Bits 0 to 2 of the gear give the decimal position or an under- or over-range state.
            // With gear 0xF062, the word 0x04D2 (1234) becomes 1234 / 100 = 12.34.
            switch((mGear&0x0007)) 
            {
                case 0:
                    UorO = "00000";
                    break;
                case 1:
                    UorO = "0000.0";
                    DATA = DATA/10.0;
                    break;
                case 2:
                    UorO = "000.00";
                    DATA = DATA/100.0;
                    break;
                case 3:
                    UorO = "00.000";
                    DATA = DATA/1000.0;   
                    break;
                case 4:
                    UorO = "0.0000";
                    DATA = DATA/10000.0;
                    break;
                case 5:
                    // Field 5 and the UL and OL fields leave DATA unscaled, so Value holds the
                    // raw, possibly negated, magnitude.
                    UorO = "?";
                    break;
                case 6:
                    UorO = "UL";
                    break;
                case 7:
                    UorO = "OL";
                    break;
                default:
                    UorO = "?";     
            }
            
            boolean isU_O = false;
            if(UorO.equals("UL") || UorO.equals("OL"))
            {
                isU_O = true;
            }
            else
            {
                isU_O = false; 
            }
            
            if(minus)
            {
                DATA = -DATA;
            }
            if(!isU_O)
            {
                // The pattern strings above are only placeholders. Every non-UL, non-OL reading
                // shows the computed number, including "?" for field 5.
                UorO = String.valueOf(DATA);
            }

            MultimeterReceivedData receivedData = new MultimeterReceivedData();
            
            receivedData.SourceDataLength = FLASH_ONE_DATA_LENGTH;
            
            // Index is the reading's 0-based position in the current list. It restarts at 0 once
            // the list is cleared after a save.
            receivedData.Index = sFlashDataList.size();
            receivedData.Mode = modeString;
            receivedData.Func = funcString;
            receivedData.Unit = unitString;
            receivedData.ValueString = UorO;
            receivedData.Value = DATA;
            // The offset is interval times id. Units and behaviour for a missing start date depend
            // on DateUtil.nextDate.
            Date nextdate = DateUtil.nextDate(mStartOfflineRecTime, mOfflineRecInterval * id);
            
            receivedData.initTime_Date(nextdate);
            
            MSG_DEBUG("In number,id:" + receivedData.Index + ",Mode:" + modeString + ",Func:" + funcString + ",Unit:" + unitString 
                              + ",Vs:" + UorO + ",v:" + DATA);
            
            sFlashDataList.add(receivedData);
        }
    }

    /**
     * Does nothing and returns null when no readings are pending. On success it clears the
     * readings and returns the written file. On a write error it returns null and leaves the
     * readings in the list.
     */
    public File saveFlashDatasAfterParsed(MultimeterClient client) {
        File sd;
        FileOutputStream os = null;
        OutputStreamWriter doutput;
        
        File savedFlashDataFile = null;
        
        if(sFlashDataList != null && sFlashDataList.size() > 0)
         {
            MSG_INFO("@SaveFlashDatasAfterParsed");
            // A name given through preSetFileName is used once per save. Without one, the
            // connected device's name is used.
            String mFileName = sSavedFileName;
            if(mFileName == null || mFileName.equals("")) {
                mFileName = client.getClientDeviceName();
            }
            
            // The time stamp keeps repeated saves from overwriting one another, as long as they
            // are at least a second apart.
            mFileName = mFileName + "_" + DateFormat.format("yyMMdd_kkmmss", System.currentTimeMillis());
            
            try
            {                
                sd =  Environment.getExternalStorageDirectory(); 
                File dir = new File(sd,  "/multimeter/OfflineFiles");
                if(!dir.exists()) {
                    dir.mkdirs();
                }
 
                // The file lands in multimeter/OfflineFiles under external storage, named
                // "[Offline]_" + name + "_" + stamp + ".csv".
                File mFile = new  File(dir, "[Offline]_" + mFileName + ".csv");  
                
                MSG_DEBUG("file.isExists?:" + mFile.exists() + ",can write?" + mFile.canWrite());
                
                os = new FileOutputStream(mFile);  
                      
                doutput = new OutputStreamWriter(os, "utf-16"); //选用Unicode编码 
                
                int i = 0;
                while(i < sFlashDataList.size())
                {
                    MultimeterReceivedData data = sFlashDataList.get(i);
                    
                    // Each row holds index, function, value text, unit, time and date, separated
                    // by comma plus tab and ended with CRLF. Java's "utf-16" charset writes a
                    // byte-order mark first.
                    String dataString = i + ",\t" + data.Func + ",\t" + data.ValueString + ",\t" + data.Unit + ",\t" + data.Time + ",\t" + data.Date + "\r\n";
                    
                    doutput.write(dataString);
                    i++;
                }
                
                doutput.close();
                os.close();
                
                savedFlashDataFile = mFile;
                
            } catch (FileNotFoundException e) {  
                // Returning here skips clearDataList, so the parsed readings are still available
                // through getFlashDataList.
                MSG_ERROR("Create [Offline] file fail: " + mFileName + ".csv ");
                return null;
            } catch (IOException e) {
                MSG_ERROR("Write [Offline] file fail: " + mFileName + ".csv ");
                try { os.close(); } catch (IOException x) { }
                return null;
            } 
            // The list is cleared only after both streams have closed without error.
            clearDataList();
            sSavedFile = savedFlashDataFile;
        }
        
        return savedFlashDataFile;
    }
	
	
	public void clearDataList() {
	    sFlashDataList.clear();
	}
	
	public List<MultimeterReceivedData> getFlashDataList() {
	    return sFlashDataList;
	}
	
	public void preSetFileName(String filename) {
	    sSavedFileName = filename;
	}
	
	public File getFlashDataFile() {
	    return sSavedFile;
	}
	
    /**
     * Reads seven bytes, two year bytes then month, day, hour, minute and second. It pads each
     * value below 10 to two characters, so 7 becomes "07", and passes the 14-character string to
     * DateUtil.StrToDate. It returns null if parsing fails.
     */
    private Date parseDate(byte[] arr, int i) {
        String y1,y2,MM,dd,kk,mm,ss;
        
        if(arr[i] < 10) {
            y1 = "0" + arr[i];
        } else {
            y1 = String.valueOf(arr[i]);
        }
        i += 1;
        
        if(arr[i] < 10) {
            y2 = "0" + arr[i];
        } else {
            y2 = String.valueOf(arr[i]);
        }
        i += 1;
        
        if(arr[i] < 10) {
            MM = "0" + arr[i];
        } else {
            MM = String.valueOf(arr[i]);
        }
        i += 1;
        
        if(arr[i] < 10) {
            dd = "0" + arr[i];
        } else {
            dd = String.valueOf(arr[i]);
        }
        i += 1;
        
        if(arr[i] < 10) {
            kk = "0" + arr[i];
        } else {
            kk = String.valueOf(arr[i]);
        }
        i += 1;
        
        if(arr[i] < 10) {
            mm = "0" + arr[i];
        } else {
            mm = String.valueOf(arr[i]);
        }
        i += 1;
        
        if(arr[i] < 10) {
            ss = "0" + arr[i];
        } else {
            ss = String.valueOf(arr[i]);
        }
        i += 1;
        
        // Only seven bytes are used, while the caller advances eight past the date, so the byte
        // after seconds is skipped.
        String stdTime = y1 + y2 + MM + dd + kk + mm + ss;
        
        Date stdDate = null;
        try {
            stdDate = DateUtil.StrToDate(stdTime);
        } catch (ParseException e) {
        }
        
        return stdDate;
    }

	/**
	 * Reads the 4-byte interval with the same EndianUtil routine that parseFlashDatas uses for the
	 * length header.
	 */
	private int parseInterval(byte[] arr, int i) {
        int interval = EndianUtil.nextIntL(arr, i);
        return interval;
    }

	/**
	 * Parses words immediately instead of buffering them. The first two words fill LenArr as a
	 * length, and every later word goes to parseOneUnit with id 0, so all readings get the same
	 * timestamp offset.
	 */
	@Deprecated
    private void acceptNParseFlashDatas(byte byte1, byte byte2) {
        if(LenPt < LenArr.length) {
            LenArr[LenPt++] = byte1;
            LenArr[LenPt++] = byte2;
        } else {
            if(LenPt == LenArr.length) {
                // LenArr[0] is the least significant byte. The increment below moves LenPt past 4,
                // so the length is logged only once.
                int len = (LenArr[3] << 24) | (LenArr[2] << 16) | (LenArr[1] << 8) | LenArr[0];
                LenPt++;
                MSG_DEBUG("$$$$$$$$$$$$$$##### LenPt:" + len);
            }
            parseOneUnit(byte1, byte2, 0);
        }
        
        Intent intent = new Intent( "action_read_progress_value" );
        intent.putExtra( "extra_read_progress_value", FLASH_ONE_DATA_LENGTH );
        mContext.sendBroadcast( intent );
    }
    
    private void MSG_DEBUG(String str) 
    {
    	// DEBUG is false, so debug messages are built but never logged.
    	if( DEBUG ) Log.d(TAG, "[ Multimeter ][ " + TAG + " ] " + ":: Debug :: " + str);
    }
    
    private void MSG_ERROR(String str) 
    {
        // Errors are always logged, whatever the DEBUG and INFO flags.
        Log.e(TAG, "[ Multimeter ][ "+ TAG +" ] :: Error :: " + str);
    }
    
    private void MSG_INFO(String str) 
    {
    	if( INFO ) {
    		Log.i(TAG, "[ "+ TAG +" ] $$$:: " + str);
    	}
    }
}
