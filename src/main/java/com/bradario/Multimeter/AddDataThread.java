/*
 * Loads the readings for one address into a chart activity's series and row list on a background
 * thread. run fetches the series, list and adapter that the activity keeps for that address and
 * stops if any of them is missing. If the address belongs to a connected client it copies the
 * client's received data; otherwise it reads the address as a path to a local CSV file. Each
 * reading is added to the series on this thread, while each row map is appended to the list
 * through runOnUiThread. When loading ends, a completion message carrying the address is sent to
 * the activity's handler.
 */
package com.bradario.Multimeter;

import android.util.Log;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import org.achartengine.model.XYSeries;

class AddDataThread extends Thread{
    private static final String TAG = "AddDataThread" ;
    private static final boolean INFO = true;
    
    private String mAddress;
    /**
     * The thread reads the activity's series, lists, client controller and handler, so the
     * activity must have set these up for the address before start.
     */
    private final  MultimeterChartActivity chartActivity;
    
    public AddDataThread(MultimeterChartActivity multimeterChartActivity, String address) {
        chartActivity=multimeterChartActivity;
        MSG_INFO("Create AddDataThread, Address: "+address);
        mAddress=address;
    }

    @Override
    public void run() {
        MSG_INFO("run, Begin add data, address: "+mAddress);
        
        // Renaming inside run labels the thread with its address, e.g. "AddDataThread -
        // <address>", in thread dumps.
        setName(TAG+" - "+mAddress);
        
        XYSeries series = chartActivity.getXYSeries(mAddress);
        final List<HashMap<String, Object>> datalist = chartActivity.getDataList(mAddress);
        SimpleAdapter adapter = chartActivity.getSimpleAdapter(mAddress);
        // All three must exist for the address; otherwise nothing is added and no completion
        // message is sent.
        if(series==null || datalist==null || adapter==null){
            MSG_ERROR("run, series/datalist/adapter not found");
            return;
        }
        // An address that is not a client is taken as a local file path in the else branch.
        if(chartActivity.cc.isClientAddress(mAddress)){
            MultimeterClient client = chartActivity.cc.getClient(mAddress);
            if (client!=null){
                List<MultimeterReceivedData> receivedDataList = client.getReceivedData();
                // The list returned by getReceivedData is read by index while the loop runs.
                for(int i=0; i<receivedDataList.size(); i++){
                    MultimeterReceivedData data = receivedDataList.get(i);
                    series.add(data.Index, data.Value);
                    final HashMap<String, Object> item = new HashMap<String, Object>();
                    // Row values are stored as Strings under the keys the adapter binds: index,
                    // function, value, unit, time, date.
                    item.put("index", new Integer(data.Index).toString());
                    item.put("function", data.Func);
                    item.put("value", data.ValueString);
                    item.put("unit", data.Unit);
                    item.put("time", data.Time);
                    item.put("date", data.Date);
                    
                    // Only the adapter-backed list is changed on the UI thread; each row is posted
                    // separately, in reading order.
                    chartActivity.runOnUiThread(new Runnable(){
                        
                        @Override
                        public void run() {
                            datalist.add(item);
                        }
                        
                    });
                }
            }
            
        } else{
            openLocalFile2(mAddress, series, datalist);
        }
        
        // what=MESSAGE_ADD_DATA_COMPLETE, obj=address. It is sent only after every row has been queued to the UI thread.
        chartActivity.mHandler.obtainMessage(MultimeterChartActivity.MESSAGE_ADD_DATA_COMPLETE, 0, 0, mAddress).sendToTarget();
    }
    
    void openLocalFile2(String filePath,XYSeries series, List<HashMap<String, Object>> datalist){
        // Paths not ending in ".csv" are ignored, so the chart stays empty and only the completion
        // message follows.
        if(filePath.endsWith(".csv")){  
        	try{
        		// The "utf-16" charset honours a byte-order mark and assumes big-endian without
        		// one, so the file must be UTF-16 encoded.
        		BufferedReader bufr = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),"utf-16"));
                String line =null;
                while((line = bufr.readLine())!=null){
                     // A rejected line is only skipped; reading goes on with the next line.
                     if(!parseLineData(line, series, datalist))
     	                continue;
                
                 }
                bufr.close();
        	}
        	catch(FileNotFoundException e){
                e.printStackTrace();
        	}
        	catch(IOException e){
        		e.printStackTrace();
        	}
        }
    	
    } 
    
    /**
     * Column layouts by count. 6 = index,func,value,unit,time,date; 5 drops date; 4 drops time; 3
     * = index,value,unit. Missing fields become "". Any other count is rejected. Example:
     * "7,DCV,1.5,V" gives index 7, func DCV, value 1.5, unit V. The tab the app writes after each
     * comma is dropped with it.
     */
    private boolean parseLineData(String line, XYSeries series, List<HashMap<String, Object>> datalist){
        // The regex ",\t?" splits on each comma plus one optional tab; a line with no comma gives
        // one column and is rejected as a wrong column count.
        String[] columns = line.split(",\t?");
        
        String TimeString = "";
        String DateString = "";
        String IndexString = columns[0];
        String FuncString = "";
        String ValueString = "";
        String UnitString = "";
        if(columns.length==6){
            FuncString = columns[1];
            ValueString = columns[2];
            UnitString = columns[3];
            TimeString = columns[4];
            DateString = columns[5];
        } else if(columns.length==5){
            FuncString = columns[1];
            ValueString = columns[2];
            UnitString = columns[3];
            TimeString = columns[4];
        } else if(columns.length==4){
            FuncString = columns[1];
            ValueString = columns[2];
            UnitString = columns[3];
        } else if(columns.length==3){
            ValueString = columns[1];
            UnitString = columns[2];
        } else{
            MSG_ERROR("Unexpected line, column: "+columns.length+", line: "+ line);
            return false;
        }
        
        // The first column must be an integer; a line whose first column is not, such as a header,
        // is rejected like one with a wrong column count.
        int Index;
        try{
            Index = Integer.parseInt(IndexString);
        } catch(NumberFormatException e){
            MSG_ERROR("Unexpected index, line: "+ line);
            return false;
        }
        // A value that does not parse is plotted as 0, while the row keeps the original text.
        double Value = 0;
        try{
            Value = Double.parseDouble(ValueString);
        } catch(Exception e){
        }
        series.add(Index, Value);
        final HashMap<String, Object> item = new HashMap<String, Object>();
        // The row stores the index text as read, not the parsed int, so "07" stays "07".
        item.put("index", IndexString);
        item.put("function", FuncString);
        item.put("value", ValueString);
        item.put("unit", UnitString);
        item.put("time", TimeString);
        item.put("date", DateString);
        
        chartActivity.runOnUiThread(new Runnable(){
            
            @Override
            public void run() {
                datalist.add(item);
            }
            
        });
        return true;
    }
    
    /**
     * Reads the CSV as raw bytes in 1024-byte chunks, decoded with the platform charset, and
     * splits lines on "\r\n".
     */
    @Deprecated
    private  void openLocalFile(String filePath,XYSeries series, List<HashMap<String, Object>> datalist) {
        
        if(filePath.endsWith(".csv")){
            try {
                File file = new File(filePath);
                FileInputStream freader = new FileInputStream(file);
                byte[] temp = new byte[1024];
                String leftString = "";
                int cnt = 1;

                // Each chunk is appended to the unparsed tail of the previous one, so a line split
                // across two chunks is joined before parsing.
                while ((cnt = freader.read(temp, 0, 1024)) > 0){
                    String buf = new String(leftString+new String(temp, 0, cnt));
                    
                    int begin = 0;
                    int end = 0;
                    int len = buf.length();
                    
                    boolean success = true;
                    do {
                        // The inner loop stops when no further "\r\n" is found, when a line fails
                        // to parse, or when the buffer is used up.
                        end = buf.indexOf("\r\n", begin);
                        if (end > 0) {
                            String line = buf.substring(begin, end);
                            success = parseLineData(line, series,datalist);
                            if (success)
                                begin = end + 2;
                        }

                    } while ((end >= 0) && success && (begin < len));
                    // Any text after the last parsed line break is carried into the next chunk as
                    // leftString.
                    if (begin < len) {
                        leftString = buf.substring(begin, len);
                    } else {
                        leftString = "";
                    }
                }
                // the last line may have no line break after it
                if ((leftString != null) && (leftString.length() > 0)) {
                    parseLineData(leftString,series,datalist);
                }

                freader.close();

            } catch (Exception e) {
                MSG_ERROR("Open Local File fail, Exception: "+e);
            }
        }
    }  
    
    private void MSG_ERROR(String msg) {
        Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
    }

    private void MSG_INFO(String msg) {
        if(INFO) Log.i(TAG, "[ " + TAG + " ] $$$:: " + msg);
    }
}
