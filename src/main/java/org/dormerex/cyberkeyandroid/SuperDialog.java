/*
 * Shows a one-button alert as its own activity, with the message chosen by an integer code.
 * Callers use the static createDialog, which puts the code in the launching intent under the key
 * "dialog". onCreate reads the code back and calls showDialog, so the platform invokes
 * onCreateDialog to build the alert from a string resource. Closing the alert cancels it, and
 * onCancel then finishes the activity, so the activity lives only as long as its dialog.
 */
package org.dormerex.cyberkeyandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Every dialog it builds registers this activity as its cancel listener, so any cancel ends the
 * activity.
 */
public class SuperDialog extends Activity implements DialogInterface.OnCancelListener {
    private String TAG = "SuperDialog: ";

    /**
     * These codes travel through the intent extra into onCreateDialog, where each one selects a
     * single message resource in the switch.
     */
    public static final int DIALOG_COMM_ERR = 0;
    public static final int DIALOG_USER_CANCEL = 1;
    public static final int DIALOG_VER_TIMEOUT = 2;
    public static final int DIALOG_DISABLED = 3;
    public static final int DIALOG_KEY_COMM_ERR = 4;
    public static final int DIALOG_CAT_NOT_EXIST = 5;
    public static final int DIALOG_SECURITY_BIT = 6;
    public static final int DIALOG_CN_EXISTS = 7;
    public static final int DIALOG_400_ERROR = 8;
    public static final int DIALOG_BAD_DATA_FILE = 9;
    public static final int DIALOG_UNHANDLED = 10;
    public static final int DIALOG_NO_BT = 11;


    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// The message stays empty for a code outside 0 to 11, because the switch has no default
    	// branch; the alert then shows only the Close button.
    	String message = "";
    	switch (id) {
    	case DIALOG_COMM_ERR:
    		Log.i(TAG, "Creating the troubled server dialog...");
    		message = this.getString(R.string.sd_comm_err);
    		break;
    	case DIALOG_USER_CANCEL:
    		Log.i(TAG, "Creating the user canceled dialog...");
    		message = this.getString(R.string.sd_user_cancel);
    		break;
    	case DIALOG_VER_TIMEOUT:
    		Log.i(TAG, "Creating the verification timed out dialog...");
    		message = this.getString(R.string.sd_timeout);
    		break;
    	case DIALOG_DISABLED:
    		Log.i(TAG, "User canceled from returning a mission....");
    		message = this.getString(R.string.sd_disabled);
    		break;
    	case DIALOG_KEY_COMM_ERR:
    		Log.i(TAG, "Failed to connect with key....");
    		message = this.getString(R.string.sd_fail_key);
    		break;
    	case DIALOG_CAT_NOT_EXIST:
    		Log.i(TAG, "Catalog doesn't exist or was mis-spelled....");
    		message = this.getString(R.string.sd_bad_account);
    		break;
    	case DIALOG_SECURITY_BIT:
    		Log.i(TAG, "High security bit set....");
    		message = this.getString(R.string.sd_high_bit);
    		break;
    	case DIALOG_CN_EXISTS:
    		Log.i(TAG, "Cellnode already exists....");
    		message = this.getString(R.string.sd_cn_exists);
    		break;
    	case DIALOG_400_ERROR:
    		Log.i(TAG, "page not found....");
    		message = this.getString(R.string.sd_400_error);
    		break;
    	case DIALOG_BAD_DATA_FILE:
    		Log.i(TAG, "Bad data file....");
    		message = this.getString(R.string.sd_bad_data_file);
    		break;
    	case DIALOG_UNHANDLED:
    		Log.i(TAG, "unhandled server exception....");
    		message = this.getString(R.string.sd_unhandled);
    		break;
    	case DIALOG_NO_BT:
    		Log.i(TAG, "no bluetooth available....");
    		message = this.getString(R.string.sd_no_bt);
    		break;
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message);
    	builder.setPositiveButton(this.getString(R.string.sd_close),
    			new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				// The button cancels rather than dismisses, so the press goes through onCancel
    				// and finishes the activity.
    				dialog.cancel();
    			}
    		});
    	Dialog dialog = builder.create();
    	dialog.show();
    	// Because the listener is attached before the dialog is returned, a back-key cancel also
    	// reaches onCancel.
    	dialog.setOnCancelListener(this);
    	return dialog;
    }
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Intent callingIntent = this.getIntent();
    	Bundle extras = callingIntent.getExtras();
    	// The intent must carry extras, or getExtras returns null and this line throws. If the
    	// "dialog" key is missing, getInt yields 0, which is DIALOG_COMM_ERR.
    	showDialog(extras.getInt("dialog"));
    }

	public void onCancel(DialogInterface arg0) {
		finish();
	}

	
    public static void createDialog(int dialog, Context context) {
		Intent myIntent = new Intent(context, SuperDialog.class);
		Bundle b = new Bundle();
		b.putInt("dialog", dialog);
		myIntent.putExtras(b);

		// The platform requires this flag when startActivity is called from a Context that is not
		// an activity.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myIntent);
	}

}
