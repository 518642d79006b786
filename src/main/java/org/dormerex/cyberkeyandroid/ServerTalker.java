/*
 * Sends a device's key data to a remote service over HTTP POST and hands back the service's
 * replies. The constructor builds the endpoint base from the shared address and account in
 * CyberKeyAndroid, waits three seconds, then creates one HttpClient that every request reuses.
 * Each public method posts either a multipart body (binary status or event data plus text fields)
 * or a URL-encoded form, and both carry the device ID and, when set, the catalog. A 200 reply is
 * read as bytes or as a string, or is ignored. Any other status goes to throwError, which turns
 * the reply text into a specific exception for some statuses and returns quietly for the rest.
 */
package org.dormerex.cyberkeyandroid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ServerTalker {
	
	/**
	 * Null when the configured address is malformed, in which case getServerAddress builds on an
	 * empty base.
	 */
	private URL 	serverURL;
	/**
	 * Base endpoint ending in "/", to which each request method appends its "*.do" action name.
	 */
	private String	serverAddress;
	private String 	cellNodeID;
	/**
	 * Account name sent as the "catalog" field; requests leave the field out while it is null.
	 */
	private String	catalog;
	/**
	 * Built once in the constructor and reused for every request.
	 */
	private HttpClient client;
	private String TAG = "ServerTalker: ";
	
	
	public ServerTalker(String deviceID){
			cellNodeID = deviceID;
			// Address and account are read only here, so later changes to the shared settings take
			// effect only in a new ServerTalker.
			catalog = CyberKeyAndroid.serverAccount;
			try{
				serverURL = new URL(CyberKeyAndroid.serverAddress);
				}
			catch(MalformedURLException e){
				// The exception is only logged, leaving serverURL null and the constructor
				// carrying on.
				Log.i(TAG,"MalformedURLException: \n"+  e);
				}
			serverAddress = getServerAddress();
			Log.i(TAG,"serverAddress: "+serverAddress);
			Log.i(TAG,"serverAccount: "+catalog);
			try{
					// Blocks the constructing thread for three seconds before the client is built;
					// an interrupt ends the pause early and construction continues.
					Thread.sleep(3000);
				}
				catch(InterruptedException ex){
					// do not care
				}
			client = getHttpClient();
		}

		
	
	
	/**
	 * Appends the endpoint path so the result has exactly one slash before "services". A base
	 * ending in "/" gets "services/cellnode/", any other base gets "/services/cellnode/". A missing
	 * or malformed address gives the bare path, on which every request fails.
	 */
	private String getServerAddress(){
		String url = (serverURL == null) ? "" : serverURL.toString();
		if (!url.endsWith("/")){
			url+= "/services/cellnode/";
		}else{
			url+= "services/cellnode/";
		}
		return url;
	}
		
	private HttpClient getHttpClient(){
        HttpClient httpclient;
		try {
        	SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        	 
        	HttpParams params = new BasicHttpParams();
        	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        	// Sets UTF-8 as the default charset for content the client sends and receives.
        	HttpProtocolParams.setContentCharset(params, "UTF-8");
        	 
        	SchemeRegistry registry = new SchemeRegistry();
        	registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),8080));
        	registry.register(new Scheme("https", sf, 8443));
        	 
        	ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        	httpclient = new DefaultHttpClient(ccm, params);
		}
		catch(Exception ex){
			httpclient= new DefaultHttpClient();
		}
		return httpclient;
	}
	
	/**
	 * Returns a fresh mutable list on each call so a request method can append its own fields
	 * without touching other requests.
	 */
	private List<NameValuePair> getCommonReqParams(){
		List<NameValuePair> plist = new ArrayList<NameValuePair>();
		plist.add(new BasicNameValuePair("cellNodeID", cellNodeID));
		if (catalog != null){
			plist.add(new BasicNameValuePair("catalog", catalog));
		}
		return plist;
	}
	
	/**
	 * Multipart counterpart of getCommonReqParams; if building a text part throws, the entity is
	 * returned with only the parts added before the failure.
	 */
	private MultipartEntity getCommonMultiPartReqParams(){
		MultipartEntity multipartContent;
		multipartContent= new MultipartEntity();
		try{
			multipartContent.addPart("cellNodeID", new StringBody(cellNodeID));
			if (catalog != null){
				multipartContent.addPart("catalog", new StringBody(catalog));
			}
		}
		catch(Throwable ex){
			
		}
		return multipartContent;
	}
	
	/**
	 * Reads the whole body with the platform default charset and appends the line separator after
	 * every line, including the last. A body of "1" therefore comes back as "1\n", which is why
	 * callers trim before comparing.
	 */
	private String getContentAsString(HttpResponse response) throws IOException {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			return sb.toString();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Copies the body into memory one byte at a time. An empty body yields null rather than a
	 * zero-length array, so callers of the byte-returning methods must handle null.
	 */
	private byte[] getContentAsBytes(HttpResponse res) throws IOException {
		byte[] result;
		InputStream in = res.getEntity().getContent();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); int next = in.read();
		while (next > -1){
			baos.write(next);
			next = in.read();
		}
		baos.flush();
		result = baos.toByteArray();
		in.close();
		if (result.length == 0){
			result = null;
		}
		return result;
	}
	/**
	 * For status 555 the body text is searched for each error code in the order below, and the
	 * first match picks the exception; text with no known code gives VxUnhandledServerException.
	 * Status 400 maps to VxURLPageNotFoundException and 299 to a plain IOException. Any other
	 * status returns without throwing, so the calling method then carries on as if no data came
	 * back.
	 */
	private void throwError(HttpResponse response, int statusCode) throws IOException {
		Log.i(TAG, "inside throw error, status Code: "+statusCode);
		String mess = getContentAsString(response);
		Log.i(TAG, "inside throw error, message: "+mess);
		if (statusCode == 555) {
			if (mess.indexOf("UNKNOWN_ISSUE_NUMBER") > -1) {
				throw new VxUnknownIssueNumberException(mess);
			}else if (mess.indexOf("CELLNODE_DOESNT_EXIST") > -1) {
				throw new VxCellnodeDoesntExistException(mess);
			}else if (mess.indexOf("CELLNODE_ALREADY_EXISTS") > -1) {
				throw new VxCellnodeAlreadyExistsException(mess);
			}else if (mess.indexOf("KEY_DOESNT_EXIST") > -1) {
				throw new VxKeyDoesntExistException(mess);
			}else if (mess.indexOf("CATALOG_DOESNT_EXIST") > -1) {
				throw new VxCatalogDoesntExistException(mess);
			}else if (mess.indexOf("HIGH_SECURITY_BIT_SET") > -1) {
				throw new VxHighSecurityBitSetException(mess);
			}else if (mess.indexOf("KEY_UNINITIALIZED") > -1) {
				throw new VxUninitializedKeyException(mess);
			}else if (mess.indexOf("BAD_DATA_FILE") > -1) {
				throw new VxBadDataFileException(mess);
			}else{
				throw new VxUnhandledServerException(mess);
			}
		}else if (statusCode == 400){
			throw new VxURLPageNotFoundException(mess);
		}else if (statusCode == 299){
			throw new IOException(mess);
		}
	}

	
	/**
	 * Posts the key's status file together with its expected time and the current time from
	 * Util.getDormerexTime, and returns the reply bytes. The result is null for an empty body, or
	 * for a non-200 status that throwError does not raise.
	 */
	public byte[] getKeyClockCorrection(String keyID, KeyStatusAndTime KST) throws IOException{
		
		Log.i(TAG,"getting key clock correction for key ID: "+keyID);
		HttpPost postRequest;
		byte[] output;
		HttpResponse response;
		int status;
		postRequest= new HttpPost(serverAddress+ "getKeyClockCorrection.do");
		ByteArrayBody bab = new ByteArrayBody(KST.getStatusFile(), "statusData");
		MultipartEntity multipartContent = getCommonMultiPartReqParams();
		multipartContent.addPart("keySerial", new StringBody(keyID));
		multipartContent.addPart("expectedTime", new StringBody(Integer.toString(KST.getStatusTime())));
		multipartContent.addPart("requestTime", new StringBody(Integer.toString(Util.getDormerexTime())));
		multipartContent.addPart("statusData", bab);
		postRequest.setEntity(multipartContent);
		response = client.execute(postRequest);
		status = response.getStatusLine().getStatusCode();
		Log.i(TAG,"getKeyClockCorrection status code = "+status);
		
		if (status != 200) {
	    	throwError(response, status);
	    	output = null;
		}else {
			output = getContentAsBytes(response);
		}
		
		return output;
	}

	/**
	 * Follows the same flow as getKeyClockCorrection but sends only the key serial and the status
	 * file, with the same null cases for the result.
	 */
	public byte[] getEventRequestCommand(String keyID, KeyStatusAndTime KST) throws IOException{
		
		Log.i(TAG,"getting event request command for key ID: "+keyID);
		HttpPost postRequest;
		byte[] output;
		HttpResponse response;
		int status;
		postRequest= new HttpPost(serverAddress + "getEventRequest.do");
		ByteArrayBody bab = new ByteArrayBody(KST.getStatusFile(), "statusData");
		MultipartEntity multipartContent = getCommonMultiPartReqParams();
		multipartContent.addPart("keySerial", new StringBody(keyID));
		multipartContent.addPart("statusData", bab);
		postRequest.setEntity(multipartContent);
		response = client.execute(postRequest);
		status = response.getStatusLine().getStatusCode();
		Log.i(TAG,"getEventRequestCommand status code = "+status);
		if (status != 200) {
	    	throwError(response, status);
	    	output = null;
		}else {
			output = getContentAsBytes(response);
		}
		
		
		return output;
	}
	
	/**
	 * Uses a URL-encoded form instead of multipart because only text fields are sent.
	 */
	public byte[] getLocklistRequestCommand(String keyID) throws IOException{
		
		Log.i(TAG,"getting lock list request command for key ID: "+keyID);
		HttpPost request;
		byte[] output;
		HttpResponse response;
		int status;
		
		request= new HttpPost(serverAddress+ "getLockListBytesRequest.do");
		List<NameValuePair> postParameters = getCommonReqParams();
		postParameters.add(new BasicNameValuePair("keySerial", keyID));
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
		request.setEntity(formEntity);
		response = client.execute(request);
		status = response.getStatusLine().getStatusCode();
		Log.i(TAG,"getLocklistRequestCommand status code = "+status);
		if (status != 200) {
	    	throwError(response, status);
	    	output = null;
		}else {
			output = getContentAsBytes(response);
		}
		
		return output;
		
	}	
	

	
	/**
	 * expectedTime and requestTime both come from the current time, read by two separate calls, so
	 * they can differ by a tick. The reply bytes follow the same null rules as the other
	 * byte-returning methods.
	 */
	public byte[] sendEventsGetConfig(String keyID, byte[] events) throws IOException{
		
		Log.i(TAG,"sending events, getting configuration, key ID: "+keyID);
		HttpPost postRequest;
		HttpResponse response;
		byte[] output;
		int status;
		 
		postRequest= new HttpPost(serverAddress+ "getKeyConfig.do"); 
		ByteArrayBody bab = new ByteArrayBody(events, "eventData");
		MultipartEntity multipartContent = getCommonMultiPartReqParams();
		multipartContent.addPart("keySerial", new StringBody(keyID));
		multipartContent.addPart("expectedTime", new StringBody(Integer.toString(Util.getDormerexTime())));
		multipartContent.addPart("requestTime", new StringBody(Integer.toString(Util.getDormerexTime())));
		multipartContent.addPart("extra", new StringBody("1"));
		multipartContent.addPart("eventData", bab);
		postRequest.setEntity(multipartContent);
		response = client.execute(postRequest);
		status = response.getStatusLine().getStatusCode();
		Log.i(TAG,"sendEventsGetConfig status code = "+status);
		if (status != 200) {
			throwError(response, status);
			output = null;
		}else {
			output = getContentAsBytes(response);
		}
		
		return output;
	}
	
	
	/**
	 * Returns nothing on success; a failure shows only as an exception from throwError.
	 */
	public void initializeKey(String keyID, byte[] statusData) throws Exception{
		
		
		Log.i(TAG,"initialize key: "+keyID);
		HttpPost postRequest;
		HttpResponse response;
		int status;
 
		postRequest= new HttpPost(serverAddress+ "initializeKey.do"); 
		ByteArrayBody bab = new ByteArrayBody(statusData, "statusData");
		MultipartEntity multipartContent = getCommonMultiPartReqParams();
		multipartContent.addPart("keySerial", new StringBody(keyID));
		multipartContent.addPart("statusData", bab);
		postRequest.setEntity(multipartContent);
		response = client.execute(postRequest);
		status = response.getStatusLine().getStatusCode();
		Log.i(TAG,"initializeKey status code = "+status);
		if (status != 200) {
			throwError(response, status);
		}
		
	}
	
	/**
	 * Returns true only when a 200 reply body, once trimmed, is exactly "1". For example, "1\n"
	 * gives true, while "0" or an empty body gives false. Non-200 statuses that throwError does
	 * not raise also give false.
	 */
	public boolean issueKey(String issueNumber, byte[] statusData, String keyID) throws Exception{
		
		Log.i(TAG,"issue key: "+keyID+" with issue number: "+issueNumber);
		HttpPost postRequest;
		HttpResponse response;
		int status;
		String answer;
		boolean isMission;
		
		postRequest= new HttpPost(serverAddress+ "issueKey.do"); 
		ByteArrayBody bab = new ByteArrayBody(statusData, "statusData");
		MultipartEntity multipartContent = getCommonMultiPartReqParams();
		multipartContent.addPart("issueNumber", new StringBody(issueNumber));
		multipartContent.addPart("keySerial", new StringBody(keyID));
		multipartContent.addPart("statusData", bab);
		postRequest.setEntity(multipartContent);
		response = client.execute(postRequest);
		status = response.getStatusLine().getStatusCode();
		Log.i(TAG,"issueKey status code = "+status);
		if (status != 200) {
			throwError(response, status);
			isMission = false;
		}else {
			answer = getContentAsString(response);
			isMission = answer.trim().equals("1");
		}
		
		return isMission;
	
		
	}

	
	/**
	 * Issues this device itself rather than a key, so the form holds only the common fields, the
	 * issue number and a fixed type value.
	 */
	public void issueDevice(String issueNumber) throws Exception{
		
		Log.i(TAG,"issue device: "+cellNodeID+" with issue number: "+issueNumber);
		HttpPost request;
		HttpResponse response;
		int status;
		
		request= new HttpPost(serverAddress+ "issue.do"); 
		List<NameValuePair> postParameters = getCommonReqParams();
		postParameters.add(new BasicNameValuePair("issueNumber", issueNumber));
		postParameters.add(new BasicNameValuePair("type", "4"));
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
		request.setEntity(formEntity);
		response = client.execute(request);
		status = response.getStatusLine().getStatusCode();
		Log.i(TAG,"issueDevice status code = "+status);
		if (status != 200) {
			throwError(response, status);
		}
		
	}	

	/**
	 * Uploads event data and expects no reply body; only a failure status has any effect.
	 */
	public void saveEvents(String keyID, byte[] eventData) throws Exception{
		
		Log.i(TAG,"saveEvents key: "+keyID);
		HttpPost postRequest;
		 HttpResponse response;
		int status;
		 
		postRequest= new HttpPost(serverAddress+ "saveKeyEvents.do"); 
		ByteArrayBody bab = new ByteArrayBody(eventData, "eventData");
		MultipartEntity multipartContent = getCommonMultiPartReqParams();
		multipartContent.addPart("keySerial", new StringBody(keyID));
		multipartContent.addPart("eventData", bab);
		postRequest.setEntity(multipartContent);
		response = client.execute(postRequest);
		status = response.getStatusLine().getStatusCode();
		Log.i(TAG,"saveEvents status code = "+status);
		if (status != 200) {
			throwError(response, status);
		}
		
	}	

}
