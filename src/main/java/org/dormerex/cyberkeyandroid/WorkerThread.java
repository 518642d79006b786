package org.dormerex.cyberkeyandroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * This is the "Worker" thread, which does all the heavy lifting for this system.
 * The other thread involved is the Main Thread.
 * That thread handles updating the screen and processing user input into the system.
 *
 */
public class WorkerThread extends Thread
{
	//Local classes, vars, etc.
	private BluetoothAdapter adapter;
	public BluetoothDevice key;
	private TelephonyManager tm;
	
	/**
	 * The status and time file most recently read from the key.
	 */
	private KeyStatusAndTime KST = null;

	/**
	 * The KeyTalker communication object, created when connecting to a key.
	 */
	private KeyTalker KT = null;

	private ServerTalker ST;
	private ConfigureKey CK;
	private String keyID = null;
	private String missionID;
	private String TAG = "WorkerThread: ";
	private boolean configNeeded;
	private ConfigInfo configInfo;
	private Set<BluetoothDevice> bondedDevices;
	private boolean isMission;
	private String keyOrMissionID;
	//Set when the UI needs to display an error/abort screen; -1 means no dialog.
	private int dialogType;
	public boolean wasDisabled;
	public Abort abortFlag;
	public String deviceID;
	public String userInput;
	private boolean waiting;

	public static InputTypes inputType;

	/**
	 * Each input type has a fixed numeric code from 1 to 5.
	 */
	public enum InputTypes
	{
		PIN(1), ISSUEKEY(2), ISSUEDEVICE(3), BADISSUE(4), BADPIN(5);

		public final int code;

		InputTypes(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}



	/**
	 * Constructor.  This thread needs a reference to the ConfigureKey object in order
	 * to call methods updating the text shown to the user.
	 *
	 * @param CK
	 *            reference to ConfigureKey, the main UI Activity on the stack.
	 */
	public WorkerThread(ConfigureKey CK)
	{
		this.CK = CK;
		tm = (TelephonyManager) CK.getSystemService(Context.TELEPHONY_SERVICE);
		bondedDevices = new HashSet<BluetoothDevice>();
	}

	/**
	 *
	 * WorkerThread.run() executes all of the steps that are required to configure a key.
	 * The steps are:<br>
	 * - Collect the device ID of the Android phone (the "deviceID")<br>
	 * - Check that the phone's bluetooth is available and that devices are bonded.<br>
	 * - From the bonded devices, find a connectable one (a single bad key will not halt the app).<br>
	 * - Check the key's time.<br>
	 * - Send StatusAndTime to the server to get a time correction file, if needed.<br>
	 * - Process any commands from the server, until the time is set correctly.<br>
	 * - Send the Events file to the server, and get a Configuration file in response.<br>
	 * - Automatically process numerous additional commands from the server which may be required before the file is ultimately received.<br>
	 * - Send Configuration to the key.<br>
	 * - Verify that the configuration was set correctly.
	 *
	 * A VxAbortException is a special case, as it does not represent a failure of the process,
	 * simply an abortion of it.
	 *
	 */
	public void run()
	{
		// Gives this thread a Looper, so Android calls made from it that need one, such as
		// creating a Handler, do not throw.
		Looper.prepare();
		try
		{
			//Get the deviceID
			deviceID = tm.getDeviceId();

			//Initialize this as no dialog
			dialogType = -1;

			processKey();
			Log.w(TAG, "Done with processKey.");

			try
			{
				if (KT != null)	KT.cleanUp();
			}
			catch (Exception e)
			{
				Log.i(TAG,"could not clean up!");
			}

			Log.i(TAG,"dialogType: "+dialogType);

			// dialogType stays -1 unless a step set a dialog code, in which case the dialog
			// replaces the done text.
			if (dialogType >= 0)
				CK.showSuperDialog(dialogType);
			else
				CK.appendText("\n" + CK.getString(R.string.wt_done));
		}
		catch (VxAbortException VAE)
		{
			Log.i(TAG,"caught an ABORT Exception...");
			// An abort ends the run the same way as a normal finish: it shows the dialog if one
			// was set, otherwise the done text.
			if (dialogType >= 0)
				CK.showSuperDialog(dialogType);
			else
				CK.appendText("\n" + CK.getString(R.string.wt_done));
		}
		catch (Exception E)
		{
			// Any other failure only shows the exception text; no dialog is shown.
			CK.appendText(E.toString());
		}

		Log.w(TAG, "Last line of WorkerThread");
	}

	/**
	 * This method contains most of the logic to move the key from "uninitialized" state to
	 * "normal, working" state.
	 * @throws Exception
	 */
	private void processKey() throws Exception
	{
		CK.appendText(CK.getString(R.string.wt_device) + deviceID);

		// This is a new flag for each run; shutDownKT and checkAbort use it.
		abortFlag = new Abort();

		/* Check if bluetooth is available. */
		adapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter, or one switched off, processing stops here after asking for the dialog.
		// run still appends the done text because dialogType stays -1.
		if(adapter == null || !adapter.isEnabled())
		{
			Log.i(TAG,"adapter is null or off, requesting bluetooth be enabled.");
			CK.showSuperDialog(SuperDialog.DIALOG_NO_BT);	// make call to activity to enable bluetooth
		}
		else
		{
			Log.i(TAG,"Bluetooth is enabled!.");


			/* Find bluetooth CyberKey. */
			bondedDevices = adapter.getBondedDevices();
			CK.appendText(CK.getString(R.string.wt_number_keys)+bondedDevices.size());
			Log.i(TAG,"There are " + bondedDevices.size() + " bonded devices (keys).");
			if (!bondedDevices.isEmpty())
			{
				try
				{
					//Find first BT device in range
					key = findFirstDeviceInRange(bondedDevices);

					if (key == null)
					{
						Log.i(TAG, "No keys found in range...");
						CK.appendText(CK.getString(R.string.wt_no_keys));
						throw new VxAbortException();		//Don't go any further.
					}

					Log.i(TAG,"First key found was: "+keyID);
					CK.appendText(CK.getString(R.string.wt_first_key) + keyID);


					//If talking to this key fails, reconnect to it and start over.
					restartLoop:
					while (!abortFlag.stop)
					{
						//Always check at the top of this loop
						this.checkAbort();


						// VxStartKeyOverException reconnects to the same key and repeats every
						// step from reading the status. The other exceptions caught below end the
						// whole process.
						try
						{
							// Get Key status and event file.
							KST = KT.getStatusAndTimeFile();
							// KT is the connection opened by findFirstDeviceInRange, or the one
							// reopened after a restart.
							if (KST == null)
							{
								Log.i(TAG, "Failure to read Status from key");
								throw new VxStartKeyOverException("Failure to read Status from key");
							}

							KeyStatus	Status = new KeyStatus(KST.getStatusFile());
							byte[] status = Status.getRawData();
							Log.i(TAG, "key status: \n"+Util.printBytesToString(status, 0, status.length, false));

							CK.appendText(CK.getString(R.string.wt_key_batt)+Status.getVoltage());

							//START Talking to ST now...

							CK.appendText(CK.getString(R.string.wt_connect_server));
							ST = new ServerTalker(deviceID);

							// Communicate status and event file to server and get time correction
							CK.appendText(CK.getString(R.string.wt_clock_sync));
							syncKeyClock(keyID, Status);
							CK.appendText(CK.getString(R.string.wt_clock_synced));

							//Server constructs the event request command and hands it to the app.
							CK.appendText(CK.getString(R.string.wt_event_cmd));
							byte[] eventRequestCommand = ST.getEventRequestCommand(keyID, KST);
							Log.i(TAG, "ERC: \n"+Util.printBytesToString(eventRequestCommand, 0, eventRequestCommand.length, false));

							CK.appendText(CK.getString(R.string.wt_events_key));
							byte[] events = KT.getEventsFromKey(eventRequestCommand);
							Log.i(TAG, "Events: \n"+Util.printBytesToString(events, 0, events.length, false));

							//Begin Process config.
							// Send Events to server.
							// Get configuration back from server.
							//  Process any commands issued by server.
							configNeeded = true;

							//we will go around this loop again if the config was disabled first.
							while (configNeeded)
							{
								CK.appendText(CK.getString(R.string.wt_events_config));
								byte[] configBytes = processConfig(events);

								//in here we will have the configInfo if we got the Config packet.
								// use this to decide if we need to prompt for the pin
								configInfo = new ConfigInfo(CK);
								// Extra information, including whether a PIN is needed and the
								// disabled flag, is read from the same bytes that are later sent
								// to the key.
								configInfo.extractExtraInfo(configBytes);

								//The input screen prompts for a PIN from here on.
								inputType = InputTypes.PIN;

								if (configInfo.pinRequired())
									processPIN(configInfo);


								CK.appendText(CK.getString(R.string.wt_config_events));
								// The events returned by the key replace the earlier ones. If the
								// key was disabled, these new events go to the server on the next
								// pass.
								events = KT.sendConfigToKey(configInfo.extractConfiguration(configBytes));
								Log.i(TAG, "Events: \n"+Util.printBytesToString(events, 0, events.length, false));

								wasDisabled = configInfo.getDisabledFlag();
								if (wasDisabled)
								{
									Log.i(TAG, "was disabled, going around again...");
								}
								else
									configNeeded = false;

							}	//end while (configNeeded)

							// Saved under keyOrMissionID, which processConfig set for the last
							// exchange.
							ST.saveEvents(keyOrMissionID, events);


							// Verify Key
							CK.appendText(CK.getString(R.string.wt_verify_config));
							Log.i(TAG,"Verifying Configuration...");

							long start = System.currentTimeMillis();
							byte[] configBytesFromServer = configInfo.getConfigIDBytes();

							//Wait 15 seconds max for configbytes to equal configbytesfromstatus
							while (true)
							{
								KeyStatus KS = KT.getStatus();
								byte[] configBytesFromStatus = KS.getFileConfigBytes();

								Log.i(TAG, "got configBytesFromStatus...");
								Log.i(TAG, "configBytesFromStatus: \n"+Util.printBytesToString(configBytesFromStatus, 0, configBytesFromStatus.length, false));
								Log.i(TAG, "configBytesFromServer: \n"+Util.printBytesToString(configBytesFromServer, 0, configBytesFromServer.length, false));

								// This compares the configuration ID the key reports against the
								// one in the server's configuration.
								if (Arrays.equals(configBytesFromStatus, configBytesFromServer))
								{
									Log.i(TAG,"verified config!");
									Log.i(TAG,"finish up.");
									if (isMission)
										CK.appendText(CK.getString(R.string.wt_key_id)+keyID+" "+CK.getString(R.string.wt_with_mission)+missionID);
									else
										CK.appendText(CK.getString(R.string.wt_key_id)+keyID+" "+CK.getString(R.string.wt_was_configured));

									// Success leaves both the verify loop and the restart loop.
									break restartLoop;
								}
								//wait 1 second before trying again.
								Thread.sleep(1000);
								// The timeout is checked only after the one-second sleep, and the
								// status is compared before each sleep, so the key is read about
								// 16 times: once at 0 s, then roughly every second until elapsed
								// time passes 15000 ms.
								if (System.currentTimeMillis() - start > 15000)
								{
									Log.i(TAG,"timed out");
									dialogType = SuperDialog.DIALOG_VER_TIMEOUT;
									Log.i(TAG,"throwing AbortException from Verify");
									throw new VxAbortException();
								}
							}
						}
						catch (VxStartKeyOverException e)
						{
							// Reconnect to the same key and start over.
							CK.appendText(CK.getString(R.string.wt_comm_err));
							Log.i(TAG,"VxStartKeyOverException: "+keyID);
							try { Thread.sleep(1500); } catch (InterruptedException e1) {}
							// The old connection is closed before a new KeyTalker is opened to the
							// same device.
							if (KT != null) {KT.cleanUp(); KT = null;}
							try
							{
								KT = new KeyTalker(key);
							}
							catch (VxDisconnectedException e1)
							{
								CK.appendText(CK.getString(R.string.wt_fail_key));
								Log.i(TAG, "VxDisconnectedException: try next key...");
								// This unlabeled break leaves restartLoop, so if reconnecting to
								// the same key fails, processKey ends without trying the other
								// bonded devices.
								break;
							}
						}
						catch (VxBadDataFileException e)
						{
							Log.i(TAG, "Bad data file, server probably could not decrypt the file.");
							//This is an abort condition.  Check to see if the abort has been set by the user.
							checkAbort();

							dialogType = SuperDialog.DIALOG_BAD_DATA_FILE;
							throw new VxAbortException();

						}
						catch (VxUnhandledServerException uhsex)
						{
							Log.i(TAG, "Server threw a 555 exception not currently handled. "+uhsex);

							//Unhandled server exceptions are an abort condition
							// Check to see if the user has issued an abort)
							checkAbort();

							dialogType = SuperDialog.DIALOG_UNHANDLED;
							throw new VxAbortException();
						}
					}	// end restart-or-retry loop
				}
				finally
				{
					Log.i(TAG, "FINALLY BLOCK - CLEANUP KEY CONNECTION");
					// This runs on every exit from the key loop, so the connection is closed even
					// on abort. Setting KT to null stops it from being cleaned again.
					if (KT != null) { KT.cleanUp(); KT = null; }
				}
			}
			else
			{
				CK.appendText(CK.getString(R.string.wt_keys_bonded));
				Log.i(TAG, "There are no devices(keys) bonded to this phone.");
			}
		}
	}

	private BluetoothDevice findFirstDeviceInRange(Set<BluetoothDevice> bondedDevices) throws Exception
	{
		BluetoothDevice returner = null;
		for (BluetoothDevice device : bondedDevices)
		{
			// Side effect: the key field ends on the last bonded device looked at, and keyID on
			// the last valid key ID tried. When a connection succeeds, KT is left open to the
			// returned device; processKey goes on to use KT without reconnecting.
			key = device;

			// Check the ID of this BT device to see if it deserves to be called a KEY...
			KeyValidator btKey = new KeyValidator(key.getName());

			if(btKey.isValidID())
			{
				keyID = btKey.getKeyName();
				Log.i(TAG,"Trying to connect to key id: "+keyID);
				CK.appendText(CK.getString(R.string.wt_try_connect)+keyID);


				// All discovery must be cancel before connecting to device
				adapter.cancelDiscovery();

				try
				{
					KT = new KeyTalker(key);
					returner = key;
					break;
				}
				catch (VxDisconnectedException VDE)
				{
					Log.i(TAG,"failed to connect to key id: "+keyID);
					continue;
				}
			}
		}
		return returner;
	}

	/**
	 * Sends the key's events to the server and gets the configuration file back,
	 * issuing the key first if the server does not know it.
	 * @param events
	 * @return The configuration file received from the server.
	 * @throws Exception
	 */
	private byte[] processConfig(byte[] events) throws Exception
	{
		byte[] configBytes = null;

		while(true)
		{
			this.checkAbort();

			// keyOrMissionID is worked out again on each pass because issueKey, called below, may
			// set isMission and missionID.
			if (isMission)
			{
				Log.i(TAG,"using MissionID...");
				keyOrMissionID = missionID;
			}
			else
				keyOrMissionID = keyID;


			try
			{
				// This returns only once the server sends a configuration. If the server does not
				// know the key, the key is issued and the events are sent again.
				configBytes = ST.sendEventsGetConfig(keyOrMissionID, events);

				return configBytes;
			}
			catch (VxKeyDoesntExistException VKDEex)
			{
				Log.i(TAG, "Discovered a need to issue key while configuring key.");

				//This is an abort condition.  Check to see if the user has issued an abort
				this.checkAbort();

				// Communicate status and event file to server to issue key.
				KeyStatus	Status = KT.getStatus();
				issueKey(keyID, Status);
			}
		}

	}



	/**
	 * Returns only when the input converts to exactly the PIN bytes in the configuration.
	 * Otherwise it prompts again with BADPIN.
	 */
	private void processPIN(ConfigInfo configInfo) throws VxAbortException
	{
		//Prompt for pin until user gets right pin correct.
		while (true)
		{
			//short pause before showing the input screen
			try { Thread.sleep(500); } catch (InterruptedException e) {}
			CK.startInputActivity();
			waiting = true;
			synchronized (this)
			{
				// Looping on waiting means the thread resumes only once setUserInput has cleared
				// the flag, not on a wakeup that came for another reason.
				while (waiting)
				{
					try { wait();} catch (Exception E) {}
				}
			}

			// "cancel" ends the process, as in processGenericInput.
			if (userInput.equals("cancel"))
			{
				CK.appendText(CK.getString(R.string.wt_config_cancel));
				throw new VxAbortException();
			}

			// Lengths outside 4 to 8 characters are rejected before conversion. BADPIN is set so
			// the next prompt shows the error.
			if (userInput.length() < 4 || userInput.length() > 8)
			{
				inputType = InputTypes.BADPIN;
				continue;
			}

			byte[] pin = Util.stringPinToBytes(userInput);


			//Check to see if this is an exact match
			if(!Arrays.equals(pin, configInfo.getPINBytes()))
				inputType = InputTypes.BADPIN;
			else
			{
				CK.appendText(CK.getString(R.string.wt_pin));
				return;
			}
		}
	}

	private void processGenericInput() throws VxAbortException
	{
		while (true)
		{

			//short pause before showing the input screen
			try { Thread.sleep(500); } catch (InterruptedException e) {}
			CK.startInputActivity();
			waiting = true;
			synchronized (this)
			{
				while (waiting)
				{
					try { wait();} catch (Exception E) {}
				}
			}

			// "cancel" and "emptySubmit" are exact values compared against userInput. Only
			// "cancel" ends the process; "emptySubmit" asks again.
			if (userInput.equals("cancel"))
			{
				CK.appendText(CK.getString(R.string.wt_config_cancel));
				throw new VxAbortException();
			}


			if (userInput.equals("emptySubmit"))
			{
				inputType = InputTypes.BADISSUE;
				continue;
			}

			// Any 8-character input is accepted; the server decides whether the issue number is
			// known.
			if (userInput.length() != 8 )	//only checks length
			{
				inputType = InputTypes.BADISSUE;
				continue;
			}

			return;
		}
	}

	/**
	 * Supplies the user's input and wakes up the waiting worker thread.
	 * @param ui
	 */
	public void setUserInput(String ui)
	{
		userInput = ui;
		// waiting must be false before notify, or the woken thread would loop back into wait.
		waiting = false;
		synchronized (this)
		{
			notify();
		}
	}

	/**
	 * Prompts for an issue number and has the server issue this device with it.
	 * @throws Exception
	 */
	private void issueDevice() throws Exception
	{
		inputType = InputTypes.ISSUEDEVICE;

		while (true)
		{
			this.checkAbort();

			processGenericInput();

			try
			{
				ST.issueDevice(userInput);
				return;					//we are done here...
			}
			catch (Exception E)
			{
				// An unknown issue number prompts the user again. Anything else goes up to the
				// caller.
				if (E instanceof VxUnknownIssueNumberException)
				{
					continue;			//try again.
				}
				else
					throw E;
			}
		}
	}

	/**
	 * Prompts for an issue number and has the server issue the key with it,
	 * using the status file and the ID of the key.
	 *
	 * @param keyID
	 * @param Status
	 * @throws Exception
	 */
	private void issueKey(String keyID, KeyStatus Status) throws Exception
	{
		inputType = InputTypes.ISSUEKEY;
		while (true)
		{
			this.checkAbort();

			processGenericInput();

			try
			{
				// The server's answer says whether this issue number created a mission.
				isMission = ST.issueKey(userInput, Status.getRawData(), keyID);
				Log.i(TAG,"isMission: "+isMission);
				if (isMission)
				{
					Log.i(TAG,"Issued a Mission...");
					// The mission ID is the issue number prefixed with "M". For example, input
					// "12345678" gives "M12345678", and processConfig then sends that instead of
					// keyID.
					missionID = "M"+userInput;
				}

				return;		//we are done here...
			}
			catch (Exception E)
			{
				if (E instanceof VxUnknownIssueNumberException)
				{
					continue;			//try again.
				}
				else
					throw E;		//it's not what we expected, send it up the stack.
			}
		}
	}

	/**
	 * Synchronizes the key's clock using correction files from the server.
	 * This will also call methods capable of Issuing the key and the device,
	 * if needed.
	 *
	 * @param keyID The unique id of the key, used to identify it on the server.
	 * @param Status The status obtained from the key.
	 * @throws Exception
	 */
	private void syncKeyClock(String keyID, KeyStatus Status) throws Exception
	{
		byte[] correctionFile = null;

		boolean keyTimeCorrected = false;

		// This loop repeats only after a device or key was issued or the key was initialized.
		// Every other server error ends in VxAbortException.
		while (!keyTimeCorrected)
		{
			// Send status file of key to server and get key clock correction file.
			try
			{
				this.checkAbort();

				// This uses the field KST from processKey, not the Status parameter. Status is
				// only passed on when issuing or initializing.
				correctionFile = ST.getKeyClockCorrection(keyID, KST);
				if (correctionFile == null)
					Log.i(TAG,"time has been corrected on first try...");
				else
					Log.i(TAG,"time needs more correction on first try...");

				keyTimeCorrected = true;
			}
			catch (VxCatalogDoesntExistException VCDEex)
			{
				Log.i(TAG, "Wrong catalog name.");

				// checkAbort runs before dialogType is set. A user abort therefore leaves the same
				// exception type but keeps the earlier dialogType. The same order holds in every
				// abort branch.
				this.checkAbort();	//this is an abort condition...

				dialogType = SuperDialog.DIALOG_CAT_NOT_EXIST;
				throw new VxAbortException();
			}
			catch (VxCellnodeDoesntExistException VNDEex)
			{
				Log.i(TAG, "Discovered a need to issue device while syncing clock.");

				//This is an abort condition.  Check to see if the user has issued an abort
				this.checkAbort();

				issueDevice();
			}
			catch (VxKeyDoesntExistException VKDEex)
			{
				Log.i(TAG, "Discovered a need to issue key while syncing clock.");

				//This is an abort condition.  Check to see if the user has issued an abort
				this.checkAbort();

				// Communicate status and event file to server to issue key.
				issueKey(keyID, Status);
			}
			catch (VxUninitializedKeyException VUKEex)
			{
				Log.i(TAG, "Discovered a need to initialize key while syncing clock.");

				//This is an abort condition.  Check to see if the user has issued an abort
				this.checkAbort();

				ST.initializeKey(keyID, Status.getRawData());
			}
			catch (VxHighSecurityBitSetException HSBex)
			{
				Log.i(TAG, "Discovered high security bit set on key while syncing clock.");

				//This is an abort condition.  Check to see if the user has issued an abort
				this.checkAbort();

				dialogType = SuperDialog.DIALOG_SECURITY_BIT;
				throw new VxAbortException();
			}
			catch (VxCellnodeAlreadyExistsException CAErr)
			{
				Log.i(TAG, "Discovered cellnode already exists while syncing clock.");

				this.checkAbort();	//this is an abort condition...

				dialogType = SuperDialog.DIALOG_CN_EXISTS;
				throw new VxAbortException();
			}
			catch (VxURLPageNotFoundException URLerr)
			{
				Log.i(TAG, "Server communication threw page not found,(400) exception");

				this.checkAbort();	//this is an abort condition...

				dialogType = SuperDialog.DIALOG_400_ERROR;
				throw new VxAbortException();
			}
			catch (Exception ex)
			{
				Log.i(TAG, "Error in getting clock correction(1): " + ex);
				Log.i(TAG,"toString "+ex.toString());
				// Catches everything not handled above and sets dialog 0, except after the user's
				// abort (checkAbort inside the try), which ends the run plainly.
				if (!abortFlag.stop)
					dialogType = SuperDialog.DIALOG_COMM_ERR;

				Log.i(TAG,"throwing AbortException from syncKeyClock(1)");
				throw new VxAbortException();
			}
		}

		// A null correction file means the server accepts the key's clock. Otherwise each pass
		// sends the file, rereads the status and time into the field KST, and asks the server
		// again.
		while(correctionFile != null)
		{
			this.checkAbort();

			// Set time on key with file just retrieved from server.
			try
			{
	    		KT.sendCorrectionFile(correctionFile);

	    		this.checkAbort();

				// Get more status/time info from the key now that its clock has been corrected.
				KST = KT.getStatusAndTimeFile();
				this.checkAbort();

				// Communicate status and event file to server and get time correction
				correctionFile = ST.getKeyClockCorrection(keyID, KST);
				if (correctionFile == null)
					Log.i(TAG,"time has been corrected...");
				else
					Log.i(TAG,"time needs more correction...");
			}
			catch (Exception ex)
			{
				Log.i(TAG, "Error in getting clock correction(2): " + ex);
				// Any failure sets dialog 0, except after the user's abort, which ends the run
				// plainly.
				if (!abortFlag.stop)
					dialogType = SuperDialog.DIALOG_COMM_ERR;

				Log.i(TAG,"throwing AbortException from syncKeyClock(2)");
				throw new VxAbortException();
			}

		}

		Log.i(TAG,"returning from set time...");
	}

	private void checkAbort() throws VxAbortException
	{
		if (abortFlag.stop)
		{
			Log.i(TAG,"throwing AbortException from checkAbort");
			throw new VxAbortException();
		}
	}


	public void shutDownKT()
	{
		Log.i(TAG,"inside shutDownKT");
		try
		{
			// stop is set first, so that the abort holds even when there is no connection to
			// clean up. checkAbort and the restart loop read this flag.
			abortFlag.stop = true;
			KT.cleanUp();
		}
		catch (Exception e)
		{
			Log.i(TAG,"caught exception in shutDownKT");
		}
	}
}
