package org.dormerex.cyberkeyandroid;

// Custom object that holds a status file along with its statusTime
public class KeyStatusAndTime {
	
	private byte[] keyStatus;
	private int dormerexTime;
	
	public KeyStatusAndTime(byte[] status, int time) {
		keyStatus = status;
		dormerexTime = time;
	}
	
	byte[] getStatusFile() {
		return keyStatus;
	}
	
	/**
	 * This parses the whole status again on every call, so the stored status needs at least 89
	 * bytes.
	 */
	public String getKeyTime() {		
		KeyStatus ks = new KeyStatus(keyStatus);
		return ks.getKeyTimeString();
	}
	
	public int getStatusTime() {
		return dormerexTime;
	}

}
