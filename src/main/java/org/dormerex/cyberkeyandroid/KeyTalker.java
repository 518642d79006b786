/*
 * Opens a Bluetooth RFCOMM connection to a key when constructed and exchanges framed packets with
 * it over the socket streams. Each public operation pairs sendFile, which pushes a command or file
 * in chunks, with getFile, which pulls the key's reply chunk by chunk; sendCorrectionFile only
 * sends. Both paths share the streams and two 1024-byte scratch buffers. The constructor must
 * connect before any exchange, and cleanUp closes everything afterwards.
 */
package org.dormerex.cyberkeyandroid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class KeyTalker {

	private String	TAG			= "KeyTalker: ";
	private String	TAGSEND		= "KeyTalker, sendFile: ";
	private String	TAGGET		= "KeyTalker, getFile: ";

	/**
	 * Command byte that starts every data packet built by sendFile.
	 */
	private final byte	cSendKeyFile			=		0x10;
	/**
	 * Command byte that starts every chunk request built by getFile.
	 */
	private final byte	cGetKeyResult			=		0x11;

	private BluetoothDevice			key;
	private BluetoothSocket			socket;
	private InputStream				in;
	private OutputStream			out;
	
	/**
	 * Scratch buffers for one read each; a single reply longer than 1024 bytes would not fit.
	 */
	private byte[]					tempSend;
	private byte[]					tempReceive;
	

	/**
	 * Connects before allocating the buffers, so a failed connection surfaces here as
	 * VxDisconnectedException and no instance is returned.
	 */
	public KeyTalker(BluetoothDevice key) throws Exception{

		this.key			= key;			
		
		setUpASocket();
		
		tempSend = new byte[1024];
		tempReceive = new byte[1024];

	}

	/*	- Create and connect an RFCOMM (serial port profile) socket
	 * 	- Get input and output streams
	 */
	final private static UUID  SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Any failure, including a null pointer, is logged and rethrown as VxDisconnectedException, so
	 * callers see one exception type.
	 */
	public void setUpASocket() throws Exception {

 
     	try {
     		socket = key.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);

     		
			if (socket == null){
				Log.i(TAG, "socket is null, could not create...");
			}
			
			socket.connect();   	
			
		    in = socket.getInputStream();        
		    out = socket.getOutputStream(); 

     	} catch (NullPointerException npe){
     		Log.i(TAG, "NullPointerException caught in setUpASocket : " + npe);
     		throw new VxDisconnectedException("unable to open a socket or get streams.");
     	} catch (Exception e) {
     		Log.i(TAG, "Exception caught in setUpASocket : " + e);
     		throw new VxDisconnectedException("unable to open a socket or get streams.");
     	}

	}




	/**
	 * The raw reply bytes are handed to KeyStatus for parsing.
	 */
	public KeyStatus getStatus() throws Exception{
		Log.i(TAG, "getStatus()");
		sendFile(Util.getStatusCommand());
		Log.i(TAG, "sent get status command to key...");
		KeyStatus status = new KeyStatus( getFile() );
		Log.i(TAG, "recieved status from key...");
		return status;
	}
	
	/**
	 * Reads the status reply first, then pairs it with a time value from Util taken right after
	 * the reply arrives.
	 */
	public KeyStatusAndTime getStatusAndTimeFile() throws Exception{
		Log.i(TAG, "getStatusAndTimeFile()");
		sendFile(Util.getStatusCommand());
		Log.i(TAG, "sent get status command to key...");
		byte[] status = getFile();
		Log.i(TAG, "received status from key...");
		return new KeyStatusAndTime(status, Util.getDormerexTime());
	}

	public byte[] getEventsFromKey(byte[] eventRequestCommand) throws Exception{
		Log.i(TAG, "getEventsFromKey()");
		sendFile(eventRequestCommand);
		Log.i(TAG, "sent get events command to key...");
		byte[] events = getFile();
		Log.i(TAG, "received events from key...");
		return events;
	}


	/**
	 * The key answers a configuration with a reply file, returned unparsed.
	 */
	public byte[] sendConfigToKey(byte[] config) throws Exception{
		Log.i(TAG, "sendConfigToKey()");
		sendFile(config);
		Log.i(TAG, "sent configuration to key...");
		byte[] events = getFile();
		Log.i(TAG, "received events from key...");
		return events;
	}


	public byte[] getLocklistFromKey(byte[] locklistRequestCommand) throws Exception{
		Log.i(TAG, "getLocklistFromKey()");
		sendFile(locklistRequestCommand);
		Log.i(TAG, "sent locklist request to key...");
		byte[] locks = getFile();
		Log.i(TAG, "received locks from key...");
		return locks;
	}


	/**
	 * Unlike the other operations, no reply file is read; only the per-chunk acknowledgements
	 * inside sendFile are checked.
	 */
	public void sendCorrectionFile(byte[] CF) throws Exception{
		Log.i(TAG, "sendCorrectionFile()");
		sendFile(CF);
		Log.i(TAG, "sent correction file to key...");
	}



	/*	Sends the data in chunks; each packet is command, length,
	 * 		two-byte address, data and two-byte CRC. An empty packet
	 * 		is sent last to mark the end of the file.
	 */
	final private int DATA_CHUNK = 240;
	/**
	 * Worked example: 500 bytes go out as chunks of 240 at address 0, 240 at 240, 20 at 480, then
	 * an empty packet at 500. Each packet must be acknowledged before the next is built.
	 */
	private void sendFile(byte[] data) throws IOException{

		int transferredIndex = 0;	//index in data array to start looking for next data to send
		int size = data.length;		//size of data to send
		int s = DATA_CHUNK;			//initial size of data to transfer		
		
		while (true){

			// Once size reaches zero, s becomes zero and the empty end-of-file packet is built.
			if (s > size){	//check if last "chunk"
				s = size;
			}

			// One command byte, one length byte, two address bytes, s data bytes and two CRC
			// bytes.
			byte[] buff = new byte[s + 6];	//buffer for data about to be sent to key
			buff[0] = cSendKeyFile;
			
			buff[1] = (byte) s;							//size of data to send			

			
			// The address is the offset of this chunk within data, as two big-endian bytes.
			byte[] byteAddress = Util.intToTwoBEBytes(transferredIndex);	//starting address of data to send
			buff[2] = byteAddress[0];
			buff[3] = byteAddress[1];

			for (int i = 0; i < s; i++){									//add data to data array
				buff[i+4] = data[transferredIndex + i];
			}                       

			// The CRC covers every byte except the two slots it is written into.
			int crc = Util.CRC16(buff, buff.length-2);
			byte[] crcArray = Util.intToTwoBEBytes(crc);
			buff[buff.length-2] = crcArray[0];
			buff[buff.length-1] = crcArray[1];
			
			synchronized(this){
				out.write(buff);
				out.flush();
			}
			
			// Clears leftovers from the previous reply before reading.
			for (int i1 = 0; i1 < 1024; i1++){
				tempSend[i1] = 0;
			}
			
			int k;
			synchronized(this){
				// One read is taken as the whole acknowledgement, and only its k bytes are copied
				// out.
				k = in.read(tempSend, 0, 1024);
			}
			
			byte[] incoming = new byte[k];
			for (int k1 = 0; k1 < k; k1++){
				incoming[k1] = tempSend[k1];
			}

			// The reply is parsed with its CRC checked; a parse failure or a nonzero return code
			// both end the transfer as VxStartKeyOverException.
			try{ 
				KeyCommFile returnFile = new 
					KeyCommFile( incoming, true );
				if ( returnFile.getReturnCode()!=0 ){//host return code
					throw new VxStartKeyOverException("Failed to get response from key.");
				}
			}catch (Exception e1){
				Log.i(TAGSEND, "Bad answer from key (CRC or return code): " + e1);
				throw new VxStartKeyOverException("Failed to get response from key.");
			}

			// Checked after the acknowledgement so the empty packet is acknowledged too; empty
			// input data sends just this one packet.
			if (size == 0){//we're done (empty packet was sent)
				break;
			}		
				
			transferredIndex += s;
			size -= s;	//get the next chunk sized
		}
	}

	/**
	 * Requests up to 240 bytes at a time and appends each reply's payload until the key returns a
	 * chunk with zero data length.
	 */
	private byte[] getFile() throws Exception{
		
		int s = DATA_CHUNK;
			
		ByteArrayOutputStream bOutStream = new ByteArrayOutputStream(1024);
		boolean done = false;
		byte[] buff = new byte[6];
		
		buff[0] = cGetKeyResult;//command
		
		buff[1] = (byte) s;//size of data to request		

		// A fresh KeyCommFile supplies the address of the first request.
		KeyCommFile packet = new KeyCommFile();
		
		while (!done){//build the byte array		

			byte[] byteAddress = Util.intToTwoBEBytes(packet.getAddress());//startingAddress of this chunk
			buff[2] = byteAddress[0];
			buff[3] = byteAddress[1];


			// The CRC is recomputed each round because the address bytes change.
			byte[] crcArray = Util.intToTwoBEBytes(
						Util.CRC16(buff, buff.length-2) );//CRC of packet
			buff[buff.length-2] = crcArray[0];
			buff[buff.length-1] = crcArray[1];

			/*
			 * Process: send command file to request data of key's app file
			 * 	
			 * Receive: key sends back file packet containing chunk of app file
			 * 	
			 * Parse: packet is checked for command, startingaddress, datalength and crc
			*/
			
			out.write(buff);
			out.flush();	
			
			for (int i1 = 0; i1 < 1024; i1++){
				tempReceive[i1] = 0;
			}
			
			int k = in.read(tempReceive, 0, 1024);

			byte[] incoming = new byte[k];
			for (int k1 = 0; k1 < k; k1++){
				incoming[k1] = tempReceive[k1];
			}

			try{ 
				packet = new KeyCommFile( incoming, true);//true to check CRC
				if ( packet.getReturnCode()!=0 ){//host return code
					throw new VxStartKeyOverException("Error reading from key");
				}
				try {//capture into byte array
					bOutStream.write( packet.getPayload());
					// Advances the address that the next request will ask for.
					packet.calcNewOffset();
				} catch(IOException e){;}
			}catch (Exception e){
				Log.i(TAGGET, "Bad answer from key (CRC or return code): " + e);
				throw new VxStartKeyOverException("Error reading from key");
			}
			

		
			if (packet.getDataLength() == 0){//done yet?
				done = true;
			}
		}
		return bOutStream.toByteArray();
	}
	
	/**
	 * Runs a full read and discards the result.
	 */
	public void flushKey() throws Exception{
		getFile();
	}

	/**
	 * Closes input, output, then socket; an IOException skips the remaining closes and becomes
	 * VxAbortException.
	 */
	public void cleanUp() throws Exception{

		try{
		if (in != null){
			in.close();
			Log.i(TAG, "input stream closed...");
		}
		if (out != null){
			out.close();
			Log.i(TAG, "output stream closed...");
		}
		if (socket != null){
			socket.close();
			Log.i(TAG, "socket closed...");
		}
		}catch(IOException e){
			Log.i(TAG, "something went wrong in closing socket and streams.");
			throw new VxAbortException();
		}
	}


}
