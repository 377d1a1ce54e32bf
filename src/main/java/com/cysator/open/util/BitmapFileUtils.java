/*
 * Writes a Bitmap as a full-quality JPEG to the root of external storage, names it from the
 * current time, and returns its path, or the text "null" when opening, compressing or closing
 * fails.
 */
package com.cysator.open.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapFileUtils {
	@SuppressLint({ "SdCardPath", "SimpleDateFormat" })
	public static String saveBitmap(Bitmap mBitmap){  
		 FileOutputStream fOut = null;
		 Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		 Date date=new Date(System.currentTimeMillis());
		 SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmssSSS");
		 String name=dateFormat.format(date);
		 // The yyyyMMddHHmmssSSS pattern gives a 17-digit name, so two calls in the same
		 // millisecond target the same file.
		 String ret = Environment.getExternalStorageDirectory()+"/"+name+".jpg";
		 
		 try {
			fOut=new FileOutputStream(ret);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Failure is the four-letter string "null", not a null reference, so callers must
			// compare text.
			return "null";
		}
		 
		 if (!mBitmap.compress(format,100,fOut) ){
			 ret = "null";
		 }
		 try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			ret = "null";
		}
		return ret;
	}

}
