/*
 * Downloads a file over HTTP into external storage while showing progress on a ProgressDialog, and
 * formats byte counts as short size strings. The download reads in 1 KB chunks and updates the
 * dialog after each one; the two size helpers do not depend on it.
 */
package com.dalrarel.common.version;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {
	
	//用来保存在手机SD卡上   path:URL 
	public static File getFileFromServer(String path,ProgressDialog pd) throws Exception{
	//如果相等的话表示可用
	 if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(500);
		// Progress is counted in bytes, so the maximum is the content length the server reports.
		pd.setMax(conn.getContentLength());
		InputStream is = conn.getInputStream();
		// The file always has this fixed name in the storage root, so each download overwrites the
		// previous one.
		File file = new File(Environment.getExternalStorageDirectory(), "updata.apk");
		FileOutputStream fos = new FileOutputStream(file);
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] buffer = new byte[1024];
		int len ;
		int total=0;
		try{
		while((len =bis.read(buffer))!=-1){
			fos.write(buffer, 0, len);
			total+= len;	
			pd.setProgress(total);
			float file_size = ((float)conn.getContentLength()) / 1024 /1024;
			float downsize = ((float)total ) / 1024 / 1024 ;
			// Example: after 524288 of 1048576 bytes the label reads "0.50 M/1.00 M".
			pd.setProgressNumberFormat(String.format("%.2f M/%.2f M", downsize,file_size));
		}
		}finally{
		fos.close();
		bis.close();
		is.close();
		}
		return file;
	}
	return null;
}

   /**
    * Returns the number of digits before the decimal point of the size in KB, or 0 under 1024;
    * e.g. 20480 → "20.0" → 2.
    */
   public static int formatFileSize_int(long  fileSize){
	   int sub_string = 0; 
	   if(fileSize>=1024){
		   sub_string= String.valueOf((float) fileSize / 1024).indexOf(".");;
	       return sub_string;

	   }
	return sub_string ;
	   
   }
   
   //根据文件的最小单位自动生成单位
	 public static String formatFileSize(long  fileSize){
	  String fileSizeString = "";
	  int sub_string = 0; 
	  // Each branch pads with "000" so that two decimals always exist, then cuts two places past
	  // the point; e.g. 1536 in the KB branch gives "1.5000" → "1.50KB".
	  if(fileSize>=1024*1024*1024){
		   sub_string= String.valueOf((float) fileSize / 1073741824).indexOf(".");
	       fileSizeString = (String.valueOf((float) fileSize / 1073741824)+"000").substring(0,sub_string+3)+"GB";
	  }else if(fileSize>=1024*1024){
		   sub_string= String.valueOf((float) fileSize / 1048576).indexOf(".");
	       fileSizeString = (String.valueOf((float) fileSize / 1048576)+"000").substring(0,sub_string+3)+"MB";
	  }else if(fileSize>=1024){
		   sub_string= String.valueOf((float) fileSize / 1024).indexOf(".");
	       fileSizeString = (String.valueOf((float) fileSize / 1024)+"000").substring(0,sub_string+3)+"KB";
	  }else if(fileSize<1024){
	       fileSizeString = Long.toString(fileSize) + "B";
	  }
	  return fileSizeString;
	 }

  
}
