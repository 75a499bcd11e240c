/*
 * Static helpers for turning calendar times into text, decoding bitmaps from byte arrays and
 * reading a small stream fully into memory. The date methods read fields from
 * Calendar.getInstance(), so their results follow the device's default time zone.
 */
package com.daltadex.contacts.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class ISTools {

	public static String stringToEncrypt(String inStr)
	{
		return inStr;
	}
	public static String stringToDeEncrypt(String inStr){
		
		return inStr;
	}
	
	/**
	 * iType 0 gives zero-padded year-month-day hour:minute:second, so March 5 at 9:07:03 becomes
	 * year-03-05 09:07:03; Calendar months start at 0, hence the + 1. iType 1 gives the unpadded
	 * month, a dash, then padded hour:minute:second. Any other iType, or an exception while
	 * formatting, returns null.
	 */
	public static String calenderToFormatString(long millisSecond, int iType){
		
		try{
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(millisSecond);
		
		if(0 == iType)
		{
			return new StringBuilder().append(mCalendar.get(Calendar.YEAR))
		 	   .append("-").append(String.format("%1$02d", (mCalendar.get(Calendar.MONTH) + 1)))
		 	   .append("-").append(String.format("%1$02d", mCalendar.get(Calendar.DAY_OF_MONTH)))
		 	   .append(" ").append(String.format("%1$02d",mCalendar.get(Calendar.HOUR_OF_DAY)))
		 	   .append(":").append(String.format("%1$02d",mCalendar.get(Calendar.MINUTE)))
		 	   .append(":").append(String.format("%1$02d",mCalendar.get(Calendar.SECOND))).toString();
			 
		}
		else if(1 == iType)
		{
			return new StringBuilder().append((mCalendar.get(Calendar.MONTH) + 1))
		       .append("-").append(String.format("%1$02d", mCalendar.get(Calendar.HOUR_OF_DAY)))
		   	   .append(":").append(String.format("%1$02d",mCalendar.get(Calendar.MINUTE)))
		   	   .append(":").append(String.format("%1$02d", mCalendar.get(Calendar.SECOND))).toString();
		     	 				
		}
		
		}catch (Exception e) {
		}
		
		return null;
		 
	}
	
	/**
	 * Returns null when bytes is null; a null opts falls back to the decode overload without
	 * options.
	 */
	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) { 
        if (bytes != null) 
           if(opts!=null){ 
               return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,opts); 
           } 
           else{ 
               return BitmapFactory.decodeByteArray(bytes, 0, bytes.length); 
           }
        return null;
    } 
	
	/**
	 * Reads 4096 bytes at a time into a buffer of capacity bufsiz, so bufsiz must cover the whole
	 * stream or put throws BufferOverflowException. Returns null once more than 24000 bytes have
	 * been read, and the stream is not closed here.
	 */
	public static byte[] getBytesFromInputStream(InputStream is, int bufsiz) throws IOException {
        int total = 0;
        byte[] bytes = new byte[4096];
        ByteBuffer bb = ByteBuffer.allocate(bufsiz);
        while (true) {
            int read = is.read(bytes);

            if (read == -1)
                break;
            bb.put(bytes, 0, read);
            total += read;
            if (total > 24000)
             return null;
          }
          
        byte[] content = new byte[total];

        ((Buffer) bb).flip();
        bb.get(content, 0, total);

        return content;
    }
	
	
	public static String getFormateDate(){
		
		Calendar calendar=Calendar.getInstance();
		String a= calendar.get(Calendar.YEAR)+"-" ;
		String b= (calendar.get(Calendar.MONTH)+1)+"-";
		// b still carries its dash, so a length of 2 means a one-digit month: March gives 3- and
		// becomes 03-.
		if(b.length()==2){
			b=0+b;
		}
		String c= calendar.get(Calendar.DATE)+"";
		if(c.length()==1){
			c=0+c;
		}
		return a+b+c;
		
	}

}
