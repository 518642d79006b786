package org.dormerex.cyberkeyandroid;

// Used to read and interpret key status file
public class KeyStatus {

	private String voltage;
	private String keyID;
	private long currentKeySettingID;
	
	private byte[] rawData;
	private byte[] fileConfigBytes;
	private byte[] keyIDBytes;
	
	// Individual fields of Key Status Report
	private short PID;
	private short SWV;
	private byte SWVFromConfig;
	private String keyTimeString;
	private boolean isConfigureKey;

	public KeyStatus(byte[] status) {
		// Cyberkey status file is 89 bytes long
		this.rawData = status;
		processStatus();
	}
	
	// Returns the key's time as a formatted string
	public String getKeyTimeString() {
		return keyTimeString;
	}

	// Returns assigned Key ID, e.g. K999999
	public String getKeyID() {
		return keyID;
	}
	
	// Returns the status array
	public byte[] getRawData() {
		return rawData;
	}
	
	// Returns the fileConfig getFileConfigBytes
	public byte[] getFileConfigBytes() {
		return fileConfigBytes;
	}
	
	// Returns the ID of the current key configuration setting
	public long getCurrentKeySetting() {
		return currentKeySettingID;
	}
	
	// Returns the version of the software
	public short getSWV() {
		return SWV;
	}
	
	// Returns the software version from the key's config settings
	public short getSWVFromConfigBytes() {
		return SWVFromConfig;
	}
	
	// Returns the Product ID
	public short getPID() {
		return PID;
	}
	
	// Returns the battery voltage%
	public String getVoltage() {
		return voltage;
	}
	
	// Return flag that indicates whether
	// Key is a Configure Key (Format Key)
	public boolean isConfigureKey() {
		return isConfigureKey;
	}
	
 	/**
 	 * Requires at least 89 bytes: 24 + 25 + 26 + 14. A shorter array throws
 	 * ArrayIndexOutOfBoundsException.
 	 */
 	private void processStatus() {
 		
		// Distribute Key Status Report bytes
		byte[] packet1 = new byte [24];
		byte[] packet2 = new byte [25];
		byte[] packet3 = new byte [26];
		byte[] packet4 = new byte [14];
		
		// Store bytes for each packet
		for (int i=0; i<24; i++) {
			packet1[i] = rawData[i];
		}
		for (int i=24; i<49; i++) {
			packet2[i-24] = rawData[i];
		}
		for (int i=49; i<75; i++) {
			packet3[i-49] = rawData[i];
		}	
		for (int i=75; i<89; i++) {
			packet4[i-75] = rawData[i];
		}
		
		// Processing
		processPacketOne(packet1);
		processPacketTwo(packet2);
		processPacketThree(packet3);
	}
	
	// The Key Status Report has a defined structure that
	// is being set up in the relevant packetProcessing()
	// methods defined below
	private void processPacketOne(byte[] packet1) {
		
		// PID - Byte 0, SWV - Byte 1
		this.keyIDBytes = new byte [8];
		for (int i=0; i<8; i++) {
			keyIDBytes[i] = packet1[i];
		}
		this.PID = Util.ByteToShort(packet1[0]);
		this.SWV = Util.ByteToShort(packet1[1]);
		
		// Encoder ID from the hex ASCII bytes
		byte[] hexAsciiBytes = new byte[16];
		for (int i=8; i<24; i++) {
			hexAsciiBytes[i-8] = packet1[i];
		}
		byte[] binaryBytes = Util.hexAsciiToBinary(hexAsciiBytes);
		byte[] encoderIDBytes = new byte[4];
		for (int i=3; i<7; i++) {
			encoderIDBytes[i-3] = binaryBytes[i];
		}
		
		// Key ID is built from bytes 3-6 with a "K" prefix
		byte[] b = {packet1[3], packet1[4], packet1[5], packet1[6]};
		this.keyID = Util.makeStringID("K", b);

	}

	private void processPacketTwo(byte[] packet2) {
		
		// Key time: seconds (in quarter units), minutes, hours,
		// day, month and year offset from 1996
		short secs = (short) (Util.ByteToShort(packet2[0])/4);
		short mins = Util.ByteToShort(packet2[1]);
		short hours = Util.ByteToShort(packet2[2]);
		short day = Util.ByteToShort(packet2[3]);
		short month = Util.ByteToShort(packet2[4]);
		short year = (short) (Util.ByteToShort(packet2[6]) + 1996);
		keyTimeString = "Time: " + month + "/" + day + "/" + year + " " + 
		hours + ":" + mins + ":" + secs;
		
		// Bytes 9-12: Key Setting Number, a.k.a
		// FileConfigBytes, stored in reverse order
		fileConfigBytes = new byte[4];
		fileConfigBytes[0] = packet2[12];
		fileConfigBytes[1] = packet2[11];
		fileConfigBytes[2] = packet2[10];
		fileConfigBytes[3] = packet2[9];

		currentKeySettingID = Util.fourBEBytesToLong(fileConfigBytes);
				
		// A newly formatted key has its configID bytes set
		// to 0xFFFFFFFF, so use the current time instead
		if (currentKeySettingID == 0xFFFFFFFFL) {
			currentKeySettingID = Util.getDormerexTime();
		}
	}
	
	private void processPacketThree(byte[] packet3) {
		
		// SWV from Config settings on the Key
		this.SWVFromConfig = packet3[1];

		// Key Control Bytes determine whether the inserted
		// key is a Format Key (Configure Key) or not
		// Bit 0 of index 14 must be set
		boolean set0 = (packet3[14] & 0xff & 1) > 0;
		// Bit 3 of index 15 must be clear
		boolean unset3 = (packet3[15] & 0xff & 8) == 0;
		
		// (set0 must be TRUE; unset3 must be TRUE)
		this.isConfigureKey = set0 && unset3;
		
		calculateVoltage(packet3);
		
	}

	private void calculateVoltage(byte[] packet3) {
		
		// If CyberKey Voltage byte <= 0x93(147)
		// then CyberKey is near end of battery life
		int ival = packet3[10];
		if (ival < 0) {
			ival = ival + 256;
		}
		// Each step above 147 adds 5%, up to 163 = 95%. 164 and above fall to FULL.
		switch(ival) {
				case 147: this.voltage = "15%"; break;
				case 148: this.voltage = "20%"; break;
				case 149: this.voltage = "25%"; break;
				case 150: this.voltage = "30%"; break;
				case 151: this.voltage = "35%"; break;
				case 152: this.voltage = "40%"; break;
				case 153: this.voltage = "45%"; break;
				case 154: this.voltage = "50%"; break;
				case 155: this.voltage = "55%"; break;
				case 156: this.voltage = "60%"; break;
				case 157: this.voltage = "65%"; break;
				case 158: this.voltage = "70%"; break;
				case 159: this.voltage = "75%"; break;
				case 160: this.voltage = "80%"; break;
				case 161: this.voltage = "85%"; break;
				case 162: this.voltage = "90%"; break;
				case 163: this.voltage = "95%"; break;
				default: this.voltage = "FULL"; break;
			}
		// If voltage 15% or below, state "LOW BATTERY"
		if (ival <= 147) {
			this.voltage = "LOW BATTERY";
		}
	}
	
}
