package org.dormerex.cyberkeyandroid;

// Class used for communications with the Key
public class KeyCommFile {
	
	private byte command;
	private byte dataLength;
	private byte addressHigh;
	private byte addressLow;
	private Byte returnCode;
	private byte[] payload;
	private byte crcHigh;
	private byte crcLow;
	private String TAG = "KeyCommFile: ";
		
	// Key Communication File Constructor
	public KeyCommFile() {
		command = 0;
		// Unlike the command constructor, which uses 0, this starts dataLength at 1.
		dataLength = 1;
		addressHigh = 0;
		addressLow = 0;
		crcHigh = 0;
		crcLow = 0;
	}
	
	// Constructor that sets command byte
	public KeyCommFile(byte cmnd) {
		this.command = cmnd;
		this.dataLength = 0;
		this.addressHigh = 0;
		this.addressLow = 0;
		this.crcHigh = 0;
		this.crcLow = 0;
	}
	
	// Constructor for returning from the Key
	// Handles all incoming data
 	public KeyCommFile(byte[] theBytes, boolean fromKey) throws Exception {
		
		// Adjust the length of the actual payload, CRC Bytes omitted
		int metaDataLength = 6;
		if (fromKey) metaDataLength++;
		
		this.command = theBytes[0];
		this.dataLength = theBytes[1];
		this.addressHigh = theBytes[2];
		this.addressLow = theBytes[3];
		
		// Returning from the Key
		if (fromKey) {
			this.returnCode = theBytes[4];
		}
		// Not returning from the Key
		else {
			this.returnCode = null;
		}

		// Store ALL bytes that are part of the payload
		int payLoadLength = theBytes.length - metaDataLength;
		this.payload = new byte[payLoadLength];
		for (int i=0; i<payLoadLength; i++) {
			// The payload follows the header: index 5 from the key (after the return code), else 4.
			// E.g. a 12-byte frame from the key has 5 payload bytes (5..9) and its CRC at 10..11.
			payload[i] = theBytes[i+metaDataLength-2];
		}
		this.crcHigh = theBytes[theBytes.length-2];
		this.crcLow = theBytes[theBytes.length-1];
		
		// CRC Checking - Store Integer CRC-16 as two Big-Endian Bytes
		int crcInt = Util.CRC16(theBytes, theBytes.length-2);
		byte[] crcArray = Util.intToTwoBEBytes(crcInt);
		
		// If CRC invalid, throw VxAbortException
		if (crcHigh != crcArray[0] || crcLow != crcArray[1]) {
			throw new VxAbortException();
		}
	} 
	
	// Getter for command byte
	public byte getCommand() {
		return command;
	}

	// Getter for dataLength Byte field
 	public int getDataLength() {
 		// dataLength is placed in the low byte of a four-byte big-endian value.
 		byte[] b = {0, 0, 0, this.dataLength};
		return Util.BEBytesToInt(b);
	}

 	// Getter for the starting address integer
	public int getAddress() {
		byte[] b = {this.addressHigh, this.addressLow};
		return Util.twoBEBytesToInt(b);
	}
	
	// Getter for returnCode
	public int getReturnCode() {
		// returnCode will be null if it hasn't
		// been set by the incoming data, so 
		// we default it to 0x03
		int i = 3;
		if (this.returnCode == null) {
			System.out.println("# # # # returnCode is NULL");
		} 
		else {
			i = this.returnCode.byteValue() & 0xff;
		}
		return i;
	}
	
	// Calculate the next offset (i.e. the next starting address)
	public void calcNewOffset() {
		int startAddr = getAddress();
		int dataLen = getDataLength();
		byte[] newAddrArray = Util.intToTwoBEBytes(startAddr + dataLen);
		this.addressHigh = newAddrArray[0];
		this.addressLow = newAddrArray[1];
	}
	
	// Return the payload of this File
	public byte[] getPayload() {
		return this.payload;
	}

}
