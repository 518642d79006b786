/*
 * Reads settings.txt without showing a screen and returns its raw text to the calling activity
 * under the extra "Settings", with the address and account still joined by a tab. The result code
 * is always RESULT_OK, and a missing or unreadable file leaves the extra null.
 */
package org.dormerex.cyberkeyandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SettingsGetter extends Activity {

	private String returnVal;
	private String TAG = "SettingsGetter: ";
	private static String settingsFileName = "settings.txt";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readSettings();
		 Intent returnIntent = new Intent();  
		 returnIntent.putExtra("Settings",returnVal);
		 setResult(RESULT_OK,returnIntent); 
		 finish();
	}
	
	private void readSettings(){
		FileInputStream fis = null;
		 try{
			fis = openFileInput(settingsFileName); 
			byte[] reader = new byte[fis.available()];
	 		while (fis.read(reader) > 0) {} 
	 		// Decoded with the platform default charset, the same one Settings uses through
	 		// getBytes() when writing.
	 		returnVal = new String(reader);
			if (returnVal != null){
				Log.i(TAG, "read settings: "+returnVal);
			}
	 		
		 }catch(FileNotFoundException e){
			Log.i(TAG,"no settings file found!"); 
			
		 }
		 catch (IOException ioe){
			 Log.i(TAG,"IOException:" + ioe.toString());
		 }
		 catch(Exception e){
			 Log.i(TAG,"Exception:" + e.toString());
		 }
		 finally{
			 if (fis != null){
					try{
							fis.close();
					}catch(IOException e){
							// don't bother with it just get out of here!
					}
			 }
		 }
	}
	 
}
