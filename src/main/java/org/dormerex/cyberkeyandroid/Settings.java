/*
 * Lets the user view and edit the server address and account, which are kept in the app-private
 * file settings.txt as the address, a tab, then the account. onCreate fills the two text fields
 * from the file. Save writes the fields back and copies them into CyberKeyAndroid's shared fields,
 * which a ServerTalker reads when it is constructed, and either button closes the screen.
 */
package org.dormerex.cyberkeyandroid;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Settings extends Activity implements View.OnClickListener{

	private EditText addressText;
	private EditText accountText;
	private String TAGGET = "Get_Settings: ";
	private String TAGSAVE = "Save_Settings: ";
	private static String settingsFileName = "settings.txt";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		getSettings();
		View saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        View cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);	
	}
	
	 /**
	  * The save case falls through to default, so both save and cancel reach finish(), but only
	  * save writes the file.
	  */
	 public void onClick(View v) {
	        switch (v.getId()) {
	        case R.id.save_button:
	        	saveSettings();
	        default:
	            break;
	        }
	        finish();
	        
	 }
	 
	 /**
	  * Reads the whole file into one buffer sized by available(). A missing file sets both fields
	  * to a single space. A file with no tab fails on parts[1], which the generic handler logs,
	  * leaving both fields unset.
	  */
	 private void getSettings(){
		 addressText = findViewById(R.id.address_field);
		 accountText = findViewById(R.id.account_field);
		 FileInputStream fis = null;
		 try{
			fis = openFileInput(settingsFileName); 
			byte[] reader = new byte[fis.available()];
	 		while (fis.read(reader) > 0) {} 
	 		
	 		String cont = new String(reader);
	 		String[] parts;
	 		// keep a trailing empty account so parts[1] exists
	 		parts = cont.split("\t", -1);
	 		Log.i(TAGGET, "read address: "+parts[0]);
	 		Log.i(TAGGET, "read account: "+parts[1]);
	 		addressText.setText(parts[0]);
			accountText.setText(parts[1]);
		 }catch(FileNotFoundException e){
			Log.i(TAGGET,"no settings file found!"); 
			addressText.setText(" ");
			accountText.setText(" ");
		 }
		 catch (IOException ioe){
			 Log.i(TAGGET,"IOException:" + ioe.toString());
		 }
		 catch(Exception e){
			 Log.i(TAGGET,"Exception:" + e.toString());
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
	 
	 /**
	  * Overwrites the file on each save without a trailing newline, so getSettings' split yields
	  * exactly two parts unless the address itself contains a tab.
	  */
	 private void saveSettings(){
		 addressText = findViewById(R.id.address_field);
		 accountText = findViewById(R.id.account_field);
		 String tempAddress = null;
		 String tempAccount = null;
		 FileOutputStream fos = null;
		 try{
			 fos = openFileOutput(settingsFileName,
		        MODE_PRIVATE); 
		tempAddress = addressText.getText().toString();
		tempAccount = accountText.getText().toString();
		Log.i(TAGSAVE, "saving address: "+tempAddress);
		Log.i(TAGSAVE, "saving account: "+tempAccount);
		fos.write(tempAddress.getBytes());
		fos.write("\t".getBytes());
		fos.write(tempAccount.getBytes());
		 }catch(FileNotFoundException e){
			Log.i(TAGSAVE,"no settings file found!"); 
		 }
		 catch (IOException ioe){
			 Log.i(TAGSAVE,"IOException:" + ioe.toString());
		 }
		 catch(Exception e){
			 Log.i(TAGSAVE,"Exception:" + e.toString());
		 }
		 finally{
			 if (fos != null){
					try{
							fos.flush();
							fos.close();
					}catch(IOException e){
							// don't bother with it just get out of here!
					}
			 }
			 // These run in finally, so the shared values change even when writing the file
			 // failed.
			 CyberKeyAndroid.serverAddress = tempAddress;
			 CyberKeyAndroid.serverAccount = tempAccount;
		 }
	 }
	 
}
