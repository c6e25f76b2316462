/*
 * Stores and reads a string per serial number as a Base64-encoded file named after the serial. The
 * file goes in a fixed external directory when external storage is mounted, or in the app's
 * private files otherwise. getCertFileDir picks the location and records the choice in the static
 * sdcardAble flag, which save and read then check, so it must run before that flag is read.
 * Results are string codes: negative strings mark failures, and a successful read returns the
 * decoded text.
 */
package com.ca;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.bouncycastle.util.encoders.Base64;

public class CertFileUtil {
	private static String APPDIR = "//sdcard//SJKH_CERT";
	/**
	 * Shared across calls; it holds the outcome of the most recent getCertFileDir call.
	 */
	private static boolean sdcardAble = false;
	/**
	 * Creates the external directory if it is missing. When storage is not mounted it returns the
	 * internal files path, while the internal branches open their files by name through the
	 * context instead.
	 */
	public static String getCertFileDir(Context context){
		String path = "";
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {// 如果外部储存可用
			File appDir = new File(APPDIR);
			if (!appDir.exists()) {
				appDir.mkdirs(); // 如果APPDIR不存在的话，创建一个
			}
			sdcardAble = true;
			path = APPDIR;
		}else{
			sdcardAble = false;
			path = context.getFilesDir().getPath();
		}
		return path;
	}
    /**
     * Returns "0" on success, "-5" for a null or empty serial, and "-1" or "-2" for an exception
     * on the external or internal branch. Saving again under the same serial replaces the earlier
     * file.
     */
    public static String saveSnPassFile(Context context,String sn, String pin) {  
        String result = "0";  
        if(sn == null || "".equals(sn)){
        	return "-5";
        }
        String certFileName = "sn_"+sn+".sn";
        String certFileFolder = getCertFileDir(context);
        if (sdcardAble) {//如果外部储存可用
        	// 一般是/sdcard,读写sdcard 需要在AndroidManifest.xml设置访问权限  
	        try {  
	            FileOutputStream fos = new FileOutputStream(certFileFolder+ "/" + certFileName);  
	            fos.write(Base64.encode(pin.getBytes())); 
	        } catch (Exception e) {  
	            e.printStackTrace();  
	            result = "-1";  
	        } 
        }else{//否则使用手机内部储存
	        try {  
	        	FileOutputStream fos = context.openFileOutput(certFileName, Context.MODE_PRIVATE);
	        	fos.write(Base64.encode(pin.getBytes()));  
	            fos.flush();  
	            fos.close();  
	        } catch (Exception e) {  
	            e.printStackTrace();  
	            result = "-2";  
	        } 
        }
        return result;  
    }  
  
    /**
     * Returns "-10" for a null or empty serial or a missing external file, and "-1" or "-2" for an
     * exception on the external or internal branch.
     */
    public static String readSnPassFile(Context context,String sn) {  
        String pin = "-10";  
        if(sn == null || "".equals(sn)){
        	return pin;
        }
        String certFileName = "sn_"+sn+".sn";
        String certFileFolder = getCertFileDir(context);
        if (sdcardAble) {//如果外部储存可用
        	// 一般是/sdcard  
	        try{  
	        	File file = new File(certFileFolder+ "/" + certFileName);
	        	if(file !=null && file.exists()){
		        	FileInputStream fis = new FileInputStream(certFileFolder+ "/" + certFileName);     	  
		        	// available() is taken as the whole file size, and a single read fills the
		        	// buffer.
		        	byte[] enc = new byte[fis.available()];
		        	fis.read(enc);   
	                fis.close();   
	                		                
	                //注意编码  
	                pin = new String(Base64.decode(enc));   
	        	}else{
	        	   pin = "-10";	
	        	}
	        } catch(Exception e) {  
	                e.printStackTrace();   
	                pin = "-1";  
	        }
        }else{
		    try{  		    	
	        	FileInputStream fis = context.openFileInput(certFileName); 
	        	byte[] enc = new byte[fis.available()];   
	                fis.read(enc);   
	                fis.close();   
	                pin = new String(Base64.decode(enc)); 
	        } catch(Exception e)  {  
	                e.printStackTrace();   
	                pin = "-2";  
	        } 
        }
        return pin;  
    }
}
