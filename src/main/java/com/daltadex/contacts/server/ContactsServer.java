/*
 * Sends a JSON request to the contacts server by HTTP POST and returns the server's answer as a
 * string. setURLConnectionProperties opens the connection, picks a proxy from getNetWorkType and
 * attaches the stored session cookie. sendAndReceive writes the JSON text as a Java-serialized
 * String and reads one serialized String back through readObjectFromServer. It then returns that
 * String whole or pulls one field from it with doJsonObjectFromServerForBackWord. Each reply's
 * Set-Cookie value is kept in the ContactsApp application object for later calls, and network
 * failures reach callers as SocketTimeoutException.
 */
package com.daltadex.contacts.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daltadex.contacts.ui.ContactsApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsServer {

	/**
	 * Most of these end with an open query key such as mobile= or jsessionid=, so a value has to
	 * be appended before use, with user-typed text passed through encode.
	 */
	public static final String request = "http://contacts.sync-host.example:8089/cts/contactsyn.action?mobile=";
    public static final String request2 = "http://contacts.sync-host.example:8089/cts/register.action?";
    public static final String request3 = "http://contacts.sync-host.example:8089/cts/login.action?";
    public static final String request4 = "http://contacts.sync-host.example:8089/cts/chat.action?jsessionid=";
    public static final String request5 = "http://contacts.sync-host.example:8089/cts/contactsyntoclient.action?mobile=";
    public static final String request6 = "http://contacts.sync-host.example:8089/cts/updatepassword.action?";
    public static final String request7 = "http://contacts.sync-host.example:8089/cts/updateimsi.action?newimsi=";
    public static final String request8 = "http://contacts.sync-host.example:8089/cts/checkreqans.action?";


    /** A value typed by the user, URL-encoded for the query; null goes as "null", as before. */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns "" when the URL is malformed, the reply is not valid JSON or the wanted key is
     * missing; any other I/O failure, an HTTP error status included, or any other exception is
     * rethrown as a SocketTimeoutException with no message.
     */
    public static String sendAndReceive(String request,JSONObject obj,String backWord,Context context) throws SocketTimeoutException{
		URL url;
		String reply = "";
		ObjectOutputStream objOutputStrm = null;
		InputStream inStrm = null;
		HttpURLConnection httpUrlConnection = null;
		try {
			url = new URL(request);
			httpUrlConnection = setURLConnectionProperties(url, context);
			objOutputStrm = getObjOutStream(httpUrlConnection);
			
			//向服务端发送信息
			System.out.println("obj"+obj);
			// The body is the JSON text wrapped in Java object serialization, not plain JSON, even
			// though the connection's Content-type header says JSON.
			objOutputStrm.writeObject(obj.toString());
			objOutputStrm.flush();
			inStrm = httpUrlConnection.getInputStream();
			Object inObj = readObjectFromServer(inStrm);
			// sync, sync-to-client and login replies are returned whole; others carry the value under backWord
			if(request.contains("/cts/contactsyntoclient.action")||request.contains("/cts/login.action")||request.contains("/cts/contactsyn.action")){
			    ContactsApp imApplication = (ContactsApp) context.getApplicationContext();
				if (httpUrlConnection != null) {
					// Header index 0 is the status line with a null key, so the scan starts at 1
					// and stops at the first missing key; each Set-Cookie is cut to its first
					// part, e.g. "JSESSIONID=abc; Path=/cts" becomes "JSESSIONID=abc".
					for (int i = 1; (httpUrlConnection.getHeaderFieldKey(i
							)) != null; i++) {
						String headerName = httpUrlConnection.getHeaderFieldKey(i);
						if (headerName.equalsIgnoreCase("set-cookie")) {
							String cookie = httpUrlConnection.getHeaderField(headerName); 
							cookie = cookie.split(";")[0]; 
		                    imApplication.setSessionId(cookie);
						}
					}
				} 
				// An empty body yields an empty JSONObject, so the reply is then "{}".
				reply = inObj.toString();
			}else{
				// reply is still "" here, and doJsonObjectFromServerForBackWord returns it
				// unchanged when backWord is absent.
				reply = doJsonObjectFromServerForBackWord(request,
						reply, inObj,backWord);
                    ContactsApp imApplication = (ContactsApp) context.getApplicationContext();
    				if (httpUrlConnection != null) {
    					for (int i = 1; (httpUrlConnection.getHeaderFieldKey(i
    							)) != null; i++) {
    						String headerName= httpUrlConnection.getHeaderFieldKey(i);
    						if (headerName.equalsIgnoreCase("set-cookie")) {
    							String cookie = httpUrlConnection.getHeaderField(headerName); 
    							cookie = cookie.split(";")[0]; 
    		                    imApplication.setSessionId(cookie);
    						}
    					}
    				} 
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			throw new SocketTimeoutException();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}catch (Exception e3) {
			throw new SocketTimeoutException();
		} finally {
			if (objOutputStrm != null) {
				try {
					objOutputStrm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inStrm != null) {
				try {
					inStrm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return reply;
	}

	/**
	 * Parses the reply text as JSON and returns the string stored under backWord, e.g.
	 * {"result":"ok"} with backWord "result" gives "ok"; a null inObj or a missing key returns
	 * reply as passed in, and non-JSON text throws JSONException.
	 */
	private static String doJsonObjectFromServerForBackWord(String request,
			String reply, Object inObj,String backWord) throws JSONException {
		if (inObj != null) {
			JSONObject injson = new JSONObject(inObj.toString());
			if (injson.has(backWord)) {
				System.out.println("inObj.toString() -------------- " + inObj.toString());
				System.out.println("injson -------------- " + injson.toString());
				reply = injson.getString(backWord);
			}
		}
		return reply;
	}

	private static Object readObjectFromServer(InputStream inStrm)
			throws IOException {
		ObjectInputStream objInStream;
		Object inObj;
		// waits for the first byte of the body: an empty body is the only case without a reply object
		PushbackInputStream bodyStrm = new PushbackInputStream(inStrm);
		int first = bodyStrm.read();
		if (first >= 0) {
			// The byte is pushed back because the ObjectInputStream constructor reads the stream
			// header from the start of the body.
			bodyStrm.unread(first);
			objInStream = new ObjectInputStream(bodyStrm) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Any class descriptor other than String is refused, so the reply can only be
					// a String; a plain serialized String never reaches this check.
					if (!String.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"unexpected class in server response");
					}
					return super.resolveClass(desc);
				}
			};
			inObj = null;
			try {
				inObj = objInStream.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			inObj = new JSONObject();
		}
		return inObj;
	}

	private static ObjectOutputStream getObjOutStream(
			HttpURLConnection httpUrlConnection) throws IOException {
		OutputStream outStrm = httpUrlConnection.getOutputStream();
		return new ObjectOutputStream(outStrm);
	}

	private static HttpURLConnection setURLConnectionProperties(URL url,
			Context context) throws IOException, ProtocolException,
			SocketTimeoutException {
		URLConnection rulConnection;
		HttpURLConnection httpUrlConnection;
		// On a mobile network whose extra info is "cmwap", the request goes through a fixed HTTP
		// proxy on port 80; calling equals on the literal keeps a null network type on the direct
		// path.
		if ("cmwap".equals(getNetWorkType(context))) {
			String proxyHost = "10.0.0.172";
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					proxyHost, 80));
			rulConnection = url.openConnection(proxy);
		} else {
			rulConnection = url.openConnection();
		}
		httpUrlConnection = (HttpURLConnection) rulConnection;
		// 设置允许输出
		httpUrlConnection.setDoOutput(true);
		// 设置允许输入
		httpUrlConnection.setDoInput(true);
		// 不使用缓存
		httpUrlConnection.setUseCaches(false);
		httpUrlConnection.setRequestProperty("Content-type",
				"application/json");
		// 设置传送的method
		httpUrlConnection.setRequestMethod("POST");
		ContactsApp imApplication = (ContactsApp) context.getApplicationContext();
		// Until a Set-Cookie value has been stored, the cookie is built from getjSessionId; after
		// that, the "name=value" pair saved by sendAndReceive is sent as it is.
		if(imApplication.getSessionId()==null){
			httpUrlConnection.setRequestProperty("Cookie",
					"JSESSIONID="+imApplication.getjSessionId());
			System.out.println("--------------------------getjSessionId() cookie set");
		}else{
			// 连接时将设置的cookie带过去
			httpUrlConnection.setRequestProperty("Cookie",
					imApplication.getSessionId());
			System.out.println("--------------------------getSessionId() cookie set");
		}
		
		try {
			// Connecting and reading each give up after 10 seconds, and the resulting IOExceptions
			// are reported by sendAndReceive as SocketTimeoutException.
			httpUrlConnection.setConnectTimeout(10000);
			httpUrlConnection.setReadTimeout(10000);
			httpUrlConnection.connect();
		} catch (ConnectException e) {
			// Only a refusal with exactly this message propagates; any other ConnectException is
			// dropped here and the connection is returned anyway.
			if ("Connection refused: connect".equals(e.getMessage())) {
				throw e;
			}
		}
		return httpUrlConnection;
	}
	
	  /**
	   * Returns the active network's extra info only for a mobile connection, and null for Wi-Fi,
	   * other types or no network.
	   */
	  public static String getNetWorkType(Context context) {
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mobNetInfo = cm.getActiveNetworkInfo();
	        if (mobNetInfo != null && mobNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	            return mobNetInfo.getExtraInfo();
	        }
	        return null;
	    }

}
