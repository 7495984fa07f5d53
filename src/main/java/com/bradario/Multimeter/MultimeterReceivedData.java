/*
 * Holds one decoded multimeter reading (index, mode, function, value text, unit, numeric value)
 * with the time and date it was stamped, and lets it travel between Android components as a
 * Parcelable. The constructor stamps the current time through DateUtil. writeToParcel and CREATOR
 * carry only the six reading fields, in the same order. So Time and Date on an unparceled copy
 * come from the moment it was rebuilt, and SourceData and SourceDataLength are not carried.
 */
package com.bradario.Multimeter;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradario.Multimeter.tools.DateUtil;

import java.util.Date;

/**
 * Multimeter received data class, for devices that can send data to mobile.
 * It's a Parcelable object.
 */
public class MultimeterReceivedData implements Parcelable {
        
	// Source data object
    public byte[] SourceData = null;
    public int SourceDataLength = 0;
    
    // Time
    public String Time;
    public String Date;
    
    // Prepared data
    public int Index      = 0;
    public String Mode    = null;
    public String Func    = null;
    public String ValueString = null;
    public String Unit    = null;
    public double Value   = 0;
    
    /**
     * Create MultimeterReceivedData, it initial the Time,Date by current time
     */
    public MultimeterReceivedData(){
    	this.initTime_Date();
    }
    
    /**
     * use current time to initial Time and Date
     */
    public void initTime_Date(){
    	long currentTimeMillis = System.currentTimeMillis();
    	this.Time = DateUtil.getFormateTime(currentTimeMillis);
    	this.Date = DateUtil.getFormateDate(currentTimeMillis);
    }
    
    /**
     * Initial the Time,Date by your specified time
     * @param inputTime
     */
    public void initTime_Date(Date inputTime)
    {
    	// A null date gives empty Time and Date strings rather than falling back to the current
    	// time.
    	if(inputTime == null)
    	{
    		this.Time = "";
        	this.Date = "";
    	}
    	else
    	{
	    	long currentTimeMillis = inputTime.getTime();
	    	this.Time = DateUtil.getFormateTime(currentTimeMillis);
	    	this.Date = DateUtil.getFormateDate(currentTimeMillis);
    	}    	
    }       
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// The write order here must match the read order in createFromParcel exactly, since a
    	// Parcel is read back by position.
    	dest.writeInt(this.Index);
    	dest.writeString(this.Mode);
    	dest.writeString(this.Func);
    	dest.writeString(this.ValueString);
        dest.writeString(this.Unit);
        dest.writeDouble(this.Value);
    }
    
    public static final Parcelable.Creator<MultimeterReceivedData> CREATOR = new Parcelable.Creator<MultimeterReceivedData>() {
    	@Override
        public MultimeterReceivedData createFromParcel(Parcel source) {

    		// The no-arg constructor stamps Time and Date with the current time, because neither
    		// is stored in the parcel.
    		MultimeterReceivedData data = new MultimeterReceivedData();
            data.Index = source.readInt();
            data.Mode = source.readString();
            data.Func = source.readString();
            data.ValueString = source.readString();
            data.Unit = source.readString();
            data.Value = source.readDouble();
            return data;
        }

        @Override
        public MultimeterReceivedData[] newArray(int size) {

            return new MultimeterReceivedData[size];
        }
    };

}
