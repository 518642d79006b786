package org.dormerex.cyberkeyandroid;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

// Activity used for configuring a Key with custom settings
public class ConfigureKey extends Activity {
	
	private TextView tv;
	private WorkerThread WT;
	private Handler guiHandler = new Handler();
	private String userInput;
	public BluetoothDevice key;
	public static final int INPUT_GET = 2;
	private String TAG = "ConfigureKey: ";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "inside onCreate()...");
		setContentView(R.layout.configure);
		tv = findViewById(R.id.configure_text);
		// Enable the Configure GUI to initialize before moving on
		try { Thread.sleep(500); }
		catch (InterruptedException e) {}
		Log.i(TAG, "onCreate, starting up WT...");
		WT = new WorkerThread(this);
		WT.start();
	}

	// Allow the WorkerThread to show a SuperDialog that will
	// query the user for information or choices
	public void showSuperDialog(int dialogType) {
		// For these dialog types, open Settings first
		if (dialogType == SuperDialog.DIALOG_CAT_NOT_EXIST || dialogType == SuperDialog.DIALOG_COMM_ERR) {
			startActivity(new Intent(this, Settings.class));
		}
		SuperDialog.createDialog(dialogType, this);
		finish();
	}
	
	// Start up the InputManager activity to query the user for ID
	public void startInputActivity() {
		Intent inputIntent = new Intent();
		inputIntent.setClass(this, InputManager.class);
		startActivityForResult(inputIntent, INPUT_GET);
	}

	// Used to resume after getting input from the user
	@Override
	protected void onActivityResult(int requestCode, 
			int resultCode, Intent data) {
		switch(requestCode) {
		// Returning from requesting input from the user
		case(INPUT_GET):
			// data is null when the user backs out without a button
			userInput = (data != null) ? data.getStringExtra("INPUT") : null;
			if (resultCode == RESULT_OK)
				WT.setUserInput(userInput);
			// Dialog 3 applies only to a cancelled issue-key request on a key the worker saw as
			// disabled. Every other cancel gets dialog 1.
			if (resultCode == RESULT_CANCELED) {
				if (WorkerThread.inputType == WorkerThread.InputTypes.ISSUEKEY && WT.wasDisabled)
					showSuperDialog(SuperDialog.DIALOG_DISABLED);
				else showSuperDialog(SuperDialog.DIALOG_USER_CANCEL);
				// wakes the worker, which ends the run
				WT.setUserInput("cancel");
			}
			break;
		}
	}
	
	// Show new text on the screen
	public void appendText(String text) {
		printToUI(tv, text, false);
	}
	
	// Show more text on the same line
	public void appendText(String text, boolean noReturn) {
		printToUI(tv, text, noReturn);
	}		
	
	// Used by appendText() to show text on the GUI
	private void printToUI(final TextView view, final String arg,
			final boolean noReturn) {
		// Posted through guiHandler so that the worker thread never touches the TextView directly.
		guiHandler.post(new Runnable() { 
			public void run() { 
				if (noReturn) view.append(arg);
				else view.append(arg + "\n");
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.w(TAG, "inside onStart()...");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.w(TAG, "inside onResume()...");
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "inside onDestroy()...");
        // The worker is told to shut down only if it is still running when the activity is
        // destroyed.
        if (WT.isAlive()) {
        	Log.w(TAG, "WorkerThread is alive!...");
        	WT.shutDownKT();
        }
        else {
        	Log.w(TAG, "WorkerThread is dead!...");
        }
    }
}
