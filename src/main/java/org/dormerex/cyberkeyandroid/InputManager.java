package org.dormerex.cyberkeyandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/* 
 * IMPORTANT NOTE:
 * -----------------------------------------------------
 * Activities that want to request input from the user 
 * should use InputManager and handle the result in their  
 * onActivityResult().
 */
public class InputManager extends Activity implements View.OnClickListener { 
    
    private TextView tv;
    private EditText inputDigits;
    private Intent returnIntent;
    private String TAG = "InputManager: ";
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setContentView(R.layout.number_input);
            tv = findViewById(R.id.generic_label);
            
            // Set up the label at top based on which 
            // WT input request it is that we are servicing
            switch(WorkerThread.inputType) {
            	case PIN:
            		tv.setText(R.string.pin_label);
            		break;
            	case ISSUEKEY:
            		tv.setText(R.string.issue_key_label);
            		break;
            	case ISSUEDEVICE:
            		tv.setText(R.string.issue_device_label);
            		break;
            	case BADISSUE:
            		tv.setText(R.string.bad_issue_label);
            		break;
            	case BADPIN:
            		tv.setText(R.string.bad_pin_label);
            		break;
            	default:
            		break;
            }
            
            // Set up an Intent for the Activity that called us
            returnIntent = new Intent();
            
            // Set up submit_button and its listener
            View submitButton = findViewById(R.id.number_submit_button);
            submitButton.setOnClickListener(this);
            
            // Set up cancel_button and its listener
            View cancelButton = findViewById(R.id.number_cancel_button);
            cancelButton.setOnClickListener(this);
    }
    
    // Handle clicks on the Submit or Cancel button
    public void onClick(View v) {
    	// Button press should simply send
    	// the relevant input back to the caller
    	switch(v.getId()) {
    		// User selected submit_button
    		case R.id.number_submit_button:
    			processInput();	
    			break;
    		// User selected cancel_button
    		case R.id.number_cancel_button:
    			Log.i(TAG, "User cancelled input");
    			// The caller decides cancel by the result code, not by this "cancel" text.
    			returnIntent.putExtra("INPUT", "cancel");
                setResult(RESULT_CANCELED, returnIntent);
                break;
    	}
    	finish();
    }
    
    // Extract the user's input from the input EditText, and
    // send it back to the caller
    private void processInput() {
    	inputDigits = findViewById(R.id.number_field);
		String tempDigits = inputDigits.getText().toString();
		// The text itself is not logged: it may be a PIN.
		Log.i(TAG, "User submitted input");
		tempDigits = tempDigits.trim();
		// A blank entry and a lone "0" both become the "emptySubmit" marker, so the caller never
		// receives an empty string.
		if (tempDigits.equals("0") || tempDigits.length() == 0) {
			tempDigits = "emptySubmit";
		}
		returnIntent.putExtra("INPUT", tempDigits);
    	setResult(RESULT_OK, returnIntent);
    }
}
