/*
 * Accepts a hex key ID only if it starts with "6E" and its last byte equals a CRC8 over the first
 * seven decoded bytes; valid IDs yield a name.
 */
package org.dormerex.cyberkeyandroid;

public class KeyValidator {

	private String rawKeyId = null;

	public KeyValidator(String keyID){
		this.rawKeyId = keyID;
	}


	public boolean isValidID(){

		boolean result = false;
		byte[] crcBuffer = null;
		String crc = null;
		
		if (this.rawKeyId.startsWith("6E")){
			crcBuffer = Util.hexAsciiToBinary(this.rawKeyId.getBytes());
			// CRC covers the first seven bytes; the last byte holds the CRC
			byte crcByte = Util.CRC8(crcBuffer, 7);
			
			crc = this.rawKeyId.substring(this.rawKeyId.length() - 2);

			if ( crc.equalsIgnoreCase(Util.returnHexByte(crcByte)) ){
				result = true;
			}

		}
		return result;
	}

	public String getKeyName(){
		
		String keyName = null;
		if (this.isValidID()){
			// "K" plus ID characters six through thirteen; invalid IDs give null.
			keyName = "K" + this.rawKeyId.substring(6, 14);	
		}
		return keyName;
	}
	
}
