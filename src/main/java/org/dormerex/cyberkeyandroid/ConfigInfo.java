package org.dormerex.cyberkeyandroid;

// Helper class used by ConfigureKey to retrieve info from
// the Config CFG file when it is read off of a Config Key
public class ConfigInfo {

	private int size;
	private int configID;
	private int fileExpTime;
	private int numLocks;
	private byte Recurring;
	private boolean Disabled;
	private boolean pinFlag = false;
	private String keyName;
	private ConfigureKey CK;
	private byte[] incomingMessage;
	private byte[] trimmedMessage;
	private byte[] sizeBytes;
	private byte[] fileExpBytes;
	private byte[] configIDBytes;
	private byte[] numLockBytes;
	private byte[] PINBytes;
	
	// Constructor 
	ConfigInfo(ConfigureKey CK) {
		this.CK = CK;		
		sizeBytes = new byte[4];
		fileExpBytes = new byte[4];
		configIDBytes = new byte[4];
		numLockBytes = new byte[4];
		PINBytes = new byte[20];
	}
	
	// Extract the necessary information to create a Config configuration
	// - size, fileExpireTime, confgID, numLocks, keyName
	public void extractExtraInfo(byte[] message) {
		
		// The message must be at least 24 bytes, since fixed fields up to index 23 are read.
		byte[] nameBytes;
		incomingMessage = message;
		
		// Bytes 0 - 3: First part of configuration size
		for (int k=0; k<4; k++) sizeBytes[k] = message[k];
		size = (int) Util.fourBEBytesToLong(sizeBytes);
		
		// Bytes 4 - 7: File Expire Time
		for (int k=4; k<8; k++) {
			fileExpBytes[k-4] = message[k];
			fileExpTime = (int) Util.fourBEBytesToLong(fileExpBytes);
		}

		// Bytes 8 - 11: ConfgID
		for (int k=8; k<12; k++) {
			configIDBytes[k-8] = message[k];
			configID = (int) Util.fourBEBytesToLong(configIDBytes);
		}
		
		// Bytes 12 - 15: Number of Locks
		for (int k=12; k<16; k++) {
			numLockBytes[k-12] = message[k];
			numLocks = (int) Util.fourBEBytesToLong(numLockBytes);
		}
		
		// Byte 16: Recurring
		Recurring = message[16];
		
		// Byte 17: Disabled
		Disabled = message[17] != 0;
		
		// Byte 23: Length of Key Name
		int nameSize = Math.min(message[23] & 0xff, message.length - 24);
		nameBytes = new byte[nameSize];
		for (int k=0; k<nameSize; k++) {
			nameBytes[k] = message[k+24];
		}
		keyName = new String(nameBytes);
		
		// The byte at offset size is 0xff if a PIN is required,
		// followed by the 20 PIN bytes
		if (size >= 0 && size <= message.length - 21
				&& message[size] == (byte) 0xff) {
			pinFlag = true;
			System.arraycopy(message, size + 1, PINBytes, 0, 20);
		}
		else {
			pinFlag = false;
			PINBytes = null;
		}
	}
	

	// Return the configuration that follows the extra info
	public byte[] extractConfiguration(byte[] incoming) {

		// If PIN is present, trimmedMessage will be 21 bytes shorter
		int msgSize = pinFlag ? size + 21 : size;
		// An out-of-range size makes the result empty instead of failing.
		if (msgSize < 0 || msgSize > incoming.length) {
			msgSize = incoming.length;
		}
		trimmedMessage = new byte[incoming.length - msgSize];
		for (int k=0; k<trimmedMessage.length; k++) {
			trimmedMessage[k] = incoming[k+msgSize];
		}
		return trimmedMessage;
	}	
	
	// Return the Config's number of locks
	public int getNumLocks() {
		return numLocks;
	}
	
	// Return the Config's file expire time
	public int getFileExpireTime() {
		return fileExpTime;
	}

	// Return this Config's configuration ID (i.e. "KeySettingID")
	public int configID() {
		return configID;
	}
	
	// Return the Config's PIN
	public byte[] getPINBytes() {
		return PINBytes;
	}
	
	// Return the unique configuration ID of the Config
	public byte[] getConfigIDBytes() {
		return configIDBytes;
	}
	
	// Return true if the CyberKey is disabled
	public boolean getDisabledFlag() {
		return Disabled;
	}
	
	// Return true if pinFlag has been set
	public boolean pinRequired() {
		return pinFlag;
	}
	
	// Return the Key's user-specified name
	public String getKeyName() {
		return keyName;
	}
}
