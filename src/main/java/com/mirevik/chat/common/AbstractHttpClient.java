/*
 * Provides the shared base for HTTP POST clients. The factory methods return either an
 * AsyncHttpClient1 or a SyncHttpClient, and each instance stores its own connect and read timeouts
 * in milliseconds. The public post methods default the charset to utf-8 and delegate to abstract
 * overloads, which take an HttpResponseHandler for the callbacks. The protected createHttpInstance
 * and sendSync* helpers open a connection, set headers and timeouts, and write the body. They
 * return the whole response as bytes for status 200, or throw ConnectException, TimeoutException
 * or HttpResponseError. The static initializer calls trustAllHosts, which sets process-wide HTTP,
 * cookie and HTTPS defaults that every connection in the process then shares.
 */
package com.mirevik.chat.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Http访问客户端抽象类
 */
public abstract class AbstractHttpClient {
	/**
	 * Milliseconds passed to setConnectTimeout by every sendSync* helper; fixed for the life of
	 * the instance.
	 */
	private final int connectTimeout;
	/**
	 * Milliseconds passed to setReadTimeout, which bounds each blocking wait for the status line
	 * and for every chunk of the body.
	 */
	private final int requestTimeout;
	/**
	 * Created in trustAllHosts and installed as the JVM-wide default CookieHandler, so cookies are
	 * stored and replayed for every HttpURLConnection in the process, not only this client's.
	 */
	private static CookieManager cookieManager ;
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {  
		public boolean verify(String hostname, SSLSession session) {  
			return true;  
		}  
	};  
	/**
	 * Runs when the class is first initialized, before any subclass instance exists, so the
	 * process-wide settings are in place before createHttpInstance opens a connection.
	 */
	static 
	{
		trustAllHosts();
	}
	protected AbstractHttpClient(int connectTimeout, int requestTimeout) {
		this.connectTimeout = connectTimeout;
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Thrown by the sendSync* helpers for any status other than 200, e.g. 404 with "Not Found";
	 * statusText is whatever getResponseMessage returned and can be null when no reason phrase was
	 * parsed.
	 */
	public static class HttpResponseError extends Exception {

		private final int statusCode;
		private final String statusText;

		public HttpResponseError(int statusCode, String statusText) {
			super(statusText);
			this.statusCode = statusCode;
			this.statusText = statusText;
		}

		public final int getStatusCode() {
			return statusCode;
		}

		public final String getStatusText() {
			return statusText;
		}

	}

	/**
	 * true selects AsyncHttpClient1, false selects SyncHttpClient; both get the same two timeouts
	 * in milliseconds.
	 */
	public static AbstractHttpClient createHttpClient(boolean isAsyncClient, int connectTimeOut, int requestTimeOut) {
		return isAsyncClient ? new AsyncHttpClient1(connectTimeOut, requestTimeOut) : new SyncHttpClient(connectTimeOut, requestTimeOut);
	}

	/**
	 * Same choice with a fixed 8000 ms connect timeout and a 20000 ms read timeout.
	 */
	public static AbstractHttpClient createHttpClient(boolean isAsyncClient) {
		return isAsyncClient ? new AsyncHttpClient1(8000, 20000) : new SyncHttpClient(8000, 20000);
	}

	protected HttpURLConnection createHttpInstance(String url) throws IOException {
		HttpURLConnection httpInstance;
		URL murl = new URL(url);
		if (murl.getProtocol().toLowerCase().equals("https")) {
			
			HttpsURLConnection https = (HttpsURLConnection) murl.openConnection();
			https.setHostnameVerifier(DO_NOT_VERIFY);
			httpInstance = https;
		} else {
			httpInstance = (HttpURLConnection) murl.openConnection();
		}
		httpInstance.setUseCaches(true);
		httpInstance.setDefaultUseCaches(true);
	
		return httpInstance;

	}

	/**
	 * Convenience overload that fixes the form charset to utf-8.
	 */
	public void postParams(String url, RequestParams params, HttpResponseHandler responseHandler) {
		postParams(url, params, "utf-8", responseHandler);
	}

	/**
	 * Subclasses implement this; charset is the name later passed to URLEncoder and
	 * String.getBytes.
	 */
	public abstract void postParams(String url, RequestParams params, String charset, HttpResponseHandler responseHandler);

	/**
	 * 同步请求方式发送post请求
	 * 
	 * @param httpInstance
	 * @param params
	 * @param charset
	 * @return
	 * @throws ConnectException
	 * @throws TimeoutException
	 * @throws HttpResponseError
	 */
	protected byte[] sendSyncPostParams(HttpURLConnection httpInstance, RequestParams params, String charset) throws ConnectException, TimeoutException, HttpResponseError {
		// Blocks the calling thread until the whole response is read, so it must not run on a
		// thread that cannot wait.
		InputStream in = null;
		OutputStream out = null;
		ByteArrayOutputStream response = null;
		// setDoOutput has to be set before getOutputStream, which otherwise throws
		// ProtocolException.
		httpInstance.setDoOutput(true);
		httpInstance.setDoInput(true);
		httpInstance.setUseCaches(false);
		// 表单数据
		try {
			// "POST" is a valid method name, so this fails only when the connection is already
			// open; then only a stack trace is printed and the method is left as it was.
			httpInstance.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		httpInstance.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset:"+charset+";");
		httpInstance.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		httpInstance.setRequestProperty("Cache-Control", "no-cache");
		httpInstance.setRequestProperty("Charsert", charset);
		// Both timeouts are set before getOutputStream, the call that actually opens the socket,
		// so the connect timeout applies to it.
		httpInstance.setConnectTimeout(connectTimeout);
		httpInstance.setReadTimeout(requestTimeout);
		// The start mark covers connecting, sending and receiving, so the logged time is the full
		// round trip.
		final long st=System.nanoTime();
		try {
			try {
				// getOutputStream connects implicitly, so the later connect() call does nothing
				// more. An unknown charset makes toBytes throw UnsupportedEncodingException, an
				// IOException, which is reported here as ConnectException with only the message
				// kept.
				out = httpInstance.getOutputStream();
				out.write(params.toBytes(charset));
				out.flush();
				httpInstance.connect();
			} catch (IOException notUse) {
				// 捕捉异常,排除远程计算机拒绝网络连接的异常
				throw new ConnectException(notUse.getMessage());
			}
			try {
				// getResponseCode blocks until the headers arrive, so the read timeout applies
				// here. Only exactly 200 passes, so 201 or 204 also throw. HttpResponseError is
				// not an IOException, so it skips the catch below and leaves through the finally.
				if (httpInstance.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new HttpResponseError(httpInstance.getResponseCode(), httpInstance.getResponseMessage());
				} else {
					// Reads take at most 1024 bytes each; a 2500-byte body arrives as at most
					// 1024, 1024 and 452 bytes before read returns -1.
					response = new ByteArrayOutputStream(1024);
					byte[] buffer = new byte[1024];
					int len = 0;
					in = httpInstance.getInputStream();
					// 获取http返回数据
					while ((len = in.read(buffer, 0, buffer.length)) != -1) {
						response.write(buffer, 0, len);
					}
					
					//计算网络从服务端返回数据的性能;
					long time=(System.nanoTime()-st)/1000000;
					// Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 350,000,000
					// ns is logged as 350.
					Log.i("--------use time-------","本次http("+httpInstance.getURL().toString()+")获取应答数据时间，用时为（ms）="+time);
					// The finally block still runs after this return; toByteArray returns a copy,
					// so closing response afterwards does not affect the result.
					return response.toByteArray();
				}
			} catch(IOException ex) {
				// Any IOException while reading the status or the body, whether a read timeout or
				// a dropped connection, is reported as TimeoutException with only its message.
				throw new TimeoutException(ex.getMessage());
			}
		} finally {
			// Each stream is closed in its own guarded block, so a failed close neither skips the
			// others nor replaces the value or exception already leaving the method.
			if (out != null) try {
				out.close();
			} catch (Exception err) {
			}
			if (in != null) try {
				in.close();
			} catch (Exception error) {
			}
			if (response != null) try {
				response.close();
			} catch (Exception errorfr) {
			}
		}
	}



	/**
	 * Convenience overload that fixes the JSON charset to utf-8.
	 */
	public void postJSON(String url, JSONObject kvs, HttpResponseHandler responseHandler) {
		postJSON(url, kvs, "utf-8", responseHandler);
	}

	public abstract void postJSON(String url, JSONObject kvs, String charset, HttpResponseHandler responseHandler);

	/**
	 * Follows the same steps and error mapping as sendSyncPostParams, but the body is the fastjson
	 * serialization of jsonObj. Here connect() runs before getOutputStream, which also works
	 * because output was enabled first. No elapsed time is logged.
	 */
	protected byte[] sendSyncPostJSON(HttpURLConnection httpInstance, JSONObject jsonObj, String charset) throws ConnectException, TimeoutException, HttpResponseError {
		InputStream in = null;
		OutputStream out = null;
		httpInstance.setDoOutput(true);
		httpInstance.setDoInput(true);
		httpInstance.setUseCaches(false);
		try {
			httpInstance.setRequestMethod("POST");
		} catch (Exception e) {
			e.printStackTrace();
		}
		httpInstance.setRequestProperty("Content-Type", "application/json");
		httpInstance.setRequestProperty("Cache-Control", "no-cache");
		httpInstance.setRequestProperty("Charsert", charset);
		httpInstance.setConnectTimeout(connectTimeout);
		httpInstance.setReadTimeout(requestTimeout);
		ByteArrayOutputStream response = null;
		try {
			try {
				httpInstance.connect();
				out = httpInstance.getOutputStream();
				// An unknown charset name throws UnsupportedEncodingException here, which is then
				// reported as ConnectException.
				out.write(jsonObj.toJSONString().getBytes(charset));
				out.flush();
			} catch (IOException notUse) {
				// 捕捉异常,排除远程计算机拒绝网络连接的异常
				throw new ConnectException(notUse.getMessage());
			}
			response = null;
			// perform the HTTP POST request
			try {
				// Same status rule: only 200 returns bytes, and anything else becomes
				// HttpResponseError.
				if (httpInstance.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new HttpResponseError(httpInstance.getResponseCode(), httpInstance.getResponseMessage());
				} else {
					response = new ByteArrayOutputStream(1024);
					byte[] buffer = new byte[1024];
					int len = 0;
					in = httpInstance.getInputStream();
					// 获取http返回数据
					while ((len = in.read(buffer, 0, buffer.length)) != -1) {
						response.write(buffer, 0, len);
					}
					return response.toByteArray();
				}
			} catch(IOException ex) {
				throw new TimeoutException(ex.getMessage());
			}
		} finally {
			if (out != null) try {
				out.close();
			} catch (Exception err) {
			}
			if (in != null) try {
				in.close();
			} catch (Exception error) {
			}
			if (response != null) try {
				response.close();
			} catch (Exception errorfr) {
			}
		}
	}

	/**
	 * headKvs must not be null, because entrySet is called on it unconditionally. Its entries are
	 * applied first, so a caller-supplied Content-Type or Cache-Control is replaced by the values
	 * set after the loop, since setRequestProperty overwrites an existing key.
	 */
	protected byte[] sendSyncPostBinary(HttpURLConnection httpInstance, Map<String, String> headKvs, byte[] data, String mimeType) throws ConnectException, TimeoutException, HttpResponseError {
		InputStream in = null;
		OutputStream out = null;
		httpInstance.setDoOutput(true);
		httpInstance.setDoInput(true);
		httpInstance.setUseCaches(false);
		try {
			httpInstance.setRequestMethod("POST");
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Map.Entry<String, String> kv : headKvs.entrySet()) {
			httpInstance.setRequestProperty(kv.getKey(), kv.getValue());
		}
		httpInstance.setRequestProperty("Content-Type", mimeType);
		httpInstance.setRequestProperty("Cache-Control", "no-cache");
		httpInstance.setConnectTimeout(connectTimeout);
		httpInstance.setReadTimeout(requestTimeout);
		ByteArrayOutputStream response = null;
		try {
			try {
				httpInstance.connect();
				out = httpInstance.getOutputStream();
				// data is sent unchanged; a zero-length array sends an empty body.
				out.write(data);
				out.flush();
			} catch (IOException notUse) {
				// 捕捉异常,排除远程计算机拒绝网络连接的异常
				throw new ConnectException(notUse.getMessage());
			}
			response = null;
			// perform the HTTP POST request
			try {
				if (httpInstance.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new HttpResponseError(httpInstance.getResponseCode(), httpInstance.getResponseMessage());
				} else {
					response = new ByteArrayOutputStream(1024);
					byte[] buffer = new byte[1024];
					int len = 0;
					in = httpInstance.getInputStream();
					// 获取http返回数据
					while ((len = in.read(buffer, 0, buffer.length)) != -1) {
						response.write(buffer, 0, len);
					}
					return response.toByteArray();
				}
			} catch(IOException ex) {
				throw new TimeoutException(ex.getMessage());
			}
		} finally {
			if (out != null) try {
				out.close();
			} catch (Exception err) {
			}
			if (in != null) try {
				in.close();
			} catch (Exception error) {
			}
			if (response != null) try {
				response.close();
			} catch (Exception errorfr) {
			}
		}
	}
	
	
	/**
	 * Unlike sendSyncPostBinary, no Content-Type or Cache-Control is added here, so only the
	 * headers in headKvs go out. The text is always UTF-8 whatever those headers declare.
	 */
	protected byte[] sendSyncPostText(HttpURLConnection httpInstance, Map<String, String> headKvs, String text) throws ConnectException, TimeoutException, HttpResponseError {
		InputStream in = null;
		OutputStream out = null;
		httpInstance.setDoOutput(true);
		httpInstance.setDoInput(true);
		httpInstance.setUseCaches(false);
		try {
			httpInstance.setRequestMethod("POST");
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Map.Entry<String, String> kv : headKvs.entrySet()) {
			httpInstance.setRequestProperty(kv.getKey(), kv.getValue());
		}
		httpInstance.setConnectTimeout(connectTimeout);
		httpInstance.setReadTimeout(requestTimeout);
		ByteArrayOutputStream response = null;
		try {
			try {
				httpInstance.connect();
				out = httpInstance.getOutputStream();
				// utf-8 is a charset every Java platform must support, so this getBytes call does
				// not fail on the charset name.
				out.write(text.getBytes("utf-8"));
				out.flush();
			} catch (IOException notUse) {
				// 捕捉异常,排除远程计算机拒绝网络连接的异常
				throw new ConnectException(notUse.getMessage());
			}
			response = null;
			// perform the HTTP POST request
			try {
				if (httpInstance.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new HttpResponseError(httpInstance.getResponseCode(), httpInstance.getResponseMessage());
				} else {
					response = new ByteArrayOutputStream(1024);
					byte[] buffer = new byte[1024];
					int len = 0;
					in = httpInstance.getInputStream();
					// 获取http返回数据
					while ((len = in.read(buffer, 0, buffer.length)) != -1) {
						response.write(buffer, 0, len);
					}
					return response.toByteArray();
				}
			} catch(IOException ex) {
				throw new TimeoutException(ex.getMessage());
			}
		} finally {
			if (out != null) try {
				out.close();
			} catch (Exception err) {
			}
			if (in != null) try {
				in.close();
			} catch (Exception error) {
			}
			if (response != null) try {
				response.close();
			} catch (Exception errorfr) {
			}
		}
	}
	
	

	/**
	 * Ordered list of name/value pairs with no deduplication, so add("a","1").add("a","2") sends
	 * both pairs.
	 */
	public static class RequestParams {
		private List<Param> parameters = new ArrayList<Param>();

		/**
		 * 添加请求参数
		 * 
		 * @param name
		 * @param value
		 */
		public RequestParams add(String name, String value) {
			parameters.add(new Param(name, value));
			return this;
		}

		/**
		 * Appends just like add; an earlier pair with the same name is not replaced.
		 */
		public RequestParams put(String name, String value) {
			return add(name, value);
		}

		/**
		 * Joins the pairs without encoding, e.g. (a,1),(b,2) gives "a=1&b=2", and no pairs give
		 * "". The size << 4 capacity reserves 16 characters per pair only as a hint, since the
		 * builder grows as needed.
		 */
		@Override
		public String toString() {
			StringBuilder params = new StringBuilder(parameters.size() << 4);
			for (Param param : parameters) {
				params.append(param.name);
				params.append("=");
				params.append(param.value);
				params.append("&");
			}
			// Removes the "&" appended after the last pair.
			if (params.length() > 0) {
				params.setLength(params.length() - 1);
			}
			return params.toString();
		}

		/**
		 * Same layout as toString(), but names and values are URL-encoded, so "a b" becomes "a+b"
		 * and "&" becomes "%26". A null name or value makes URLEncoder throw NullPointerException.
		 */
		public String toString(String charset) throws UnsupportedEncodingException {
			StringBuilder params = new StringBuilder(parameters.size() << 4);
			for (Param param : parameters) {
				params.append(URLEncoder.encode(param.name, charset));
				params.append("=");
				params.append(URLEncoder.encode(param.value, charset));
				params.append("&");
			}
			if (params.length() > 0) {
				params.setLength(params.length() - 1);
			}
			return params.toString();
		}

		/**
		 * Builds the form body for sendSyncPostParams and sendSyncTranslate. Each part is
		 * URL-encoded to ASCII text and then turned into bytes in the same charset. The first pair
		 * has no leading "&" and every later one gets one, so nothing needs trimming. For (q,"a
		 * b"),(n,"1") in utf-8 the bytes spell "q=a+b&n=1"; an empty list gives a zero-length
		 * array.
		 */
		public byte[] toBytes(String charset) throws IOException {
			byte[] equalsSign = "=".getBytes(charset);
			byte[] ampersand = "&".getBytes(charset);
			ByteArrayOutputStream out = new ByteArrayOutputStream(parameters.size() << 4);
			if (parameters.size() > 0) {
				// 获取第一个元素
				Param param = parameters.get(0);
				// 编码并写入内存
				out.write(URLEncoder.encode(param.name, charset).getBytes(charset));
				out.write(equalsSign);
				out.write(URLEncoder.encode(param.value, charset).getBytes(charset));
			}
			for (int index = 1; index < parameters.size(); index++) {
				Param param = parameters.get(index);
				out.write(ampersand);
				// 编码并写入内存
				out.write(URLEncoder.encode(param.name, charset).getBytes(charset));
				out.write(equalsSign);
				out.write(URLEncoder.encode(param.value, charset).getBytes(charset));
			}
			return out.toByteArray();
		}
	}

	public static class Param {
		private final String name;
		private final String value;

		public Param(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Flattens a multi-valued map into one Param per value, in the map's iteration order;
		 * {"k":["1","2"]} yields (k,1),(k,2). A null map returns null, an empty value list adds
		 * nothing, and a null list throws NullPointerException. The initial capacity counts keys,
		 * not values.
		 */
		public static List<Param> map2ParamList(Map<String, List<String>> params) {
			if (params == null) {
				return null;
			}
			List<Param> dist = new ArrayList<Param>(params.size());
			for (Map.Entry<String, List<String>> e : params.entrySet()) {
				String name = e.getKey();
				List<String> values = e.getValue();
				for (String value : values) {
					dist.add(new Param(name, value));
				}
			}
			return dist;
		}
	}

	public static class Multiparts {
		public Multiparts() {
		}

	}

	//************************************事件处理接口*********************************

	public interface HttpResponseHandler {

		public void onSuccess(JSONObject data);

		public void onConnectedTimeout();

		public void onFailed(int statusCode, String errorMessage);

		public void onRequestTimeout();

		public void onThrowable(Throwable error);
	}

	protected interface EventHandle extends Runnable {
	}

	/**
	 * Convenience overload that fixes the charset to utf-8.
	 */
	public void postMultiparts(String url, Multiparts data, HttpResponseHandler responseHandler) {
		postMultiparts(url, data, "utf-8", responseHandler);
	}

	public abstract void postMultiparts(String url, Multiparts data, String charset, HttpResponseHandler responseHandler);

	public abstract void postBinary(String url, Map<String, String> headKvs, byte[] data, String mimeType, HttpResponseHandler responseHandler );
	
	
	
	
	public abstract void postText(String url, Map<String, String> headKvs, String text, HttpResponseHandler responseHandler);
	

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void responseUpdateCookieHttpURL(CookieStore cookieStore) {
		// 服务端更新Cookie
		List<HttpCookie> cookies = cookieStore.getCookies();
		HashMap<String, String> maps=new HashMap<String, String>();
		for (HttpCookie cookie : cookies) {
			String key=cookie.getName();
			String value=cookie.getValue();
			if(maps.size()!=0){
				if(value.equals(maps.get(key))){
					
				}
			}
			maps.put(key, value);
			
		}
	}

	/**
	 * Set only after the SSL setup succeeds, so a failed attempt is retried on the next call (with
	 * the properties and cookie manager set again), while after a success every later call returns
	 * at once.
	 */
	private static Object initObj;
	@SuppressLint("NewApi")
	public synchronized static void trustAllHosts() {           
		if(initObj != null){
			return;  
		}
		// These are JVM-wide properties read by the platform HTTP stack: persistent connections
		// stay enabled, and at most one idle connection is kept per destination.
		System.setProperty("http.keepAlive", "true");
		System.setProperty("http.maxConnections", "1");
		
		// Create a trust manager that does not validate certificate chains  
		TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {  
			@Override  
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {  
				return new java.security.cert.X509Certificate[] {};  
			}  

			@Override  
			public void checkClientTrusted(X509Certificate[] certificates,  
					String authType) throws java.security.cert.CertificateException {  
				Log.i("trustAllHosts", "checkClientTrusted");  
			}  

			@Override  
			public void checkServerTrusted(X509Certificate[] certificates,  
					String authType) throws java.security.cert.CertificateException {  
				Log.i("trustAllHosts", "checkServerTrusted");  
			}  
		} };  
		
		// 支持Cookie
		cookieManager = new CookieManager();
		// With no arguments, CookieManager uses an in-memory store and the ACCEPT_ORIGINAL_SERVER
		// policy. Replacing the default handler affects every URLConnection opened afterwards in
		// the process.
		CookieHandler.setDefault(cookieManager);
		
		
		// Install the all-trusting trust manager  
		try {  
			SSLContext sc = SSLContext.getInstance("TLS");  
			sc.init(null, trustAllCerts, new java.security.SecureRandom());  
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());  
			HttpsURLConnection.setDefaultHostnameVerifier(DO_NOT_VERIFY);  

			initObj = new Object();  
		} catch (Exception e) {  
			e.printStackTrace();  
		}  
	}
	
	/**
	 * Convenience overload that fixes the charset to utf-8.
	 */
	public void postTranslate(String url, RequestParams params, HttpResponseHandler responseHandler) {
		postTranslate(url, params, "utf-8", responseHandler);
	}
	
	public abstract void postTranslate(String url, RequestParams params, String charset, HttpResponseHandler responseHandler);
	
	
	
	/**
	 * Posts params as a URL-encoded form in the same way as sendSyncPostParams. It returns the
	 * body only for status 200, logs the elapsed milliseconds, and maps failures to the same three
	 * exceptions.
	 */
	protected byte[] sendSyncTranslate(HttpURLConnection httpInstance,
			RequestParams params, String charset) throws ConnectException,
			TimeoutException, HttpResponseError {
		InputStream in = null;
		OutputStream out = null;
		ByteArrayOutputStream response = null;
		httpInstance.setDoOutput(true);
		httpInstance.setDoInput(true);
		
		httpInstance.setUseCaches(false);
		// 表单数据
		try {
			httpInstance.setRequestMethod("post");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		httpInstance.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
		
	
	
		// The timeouts are set before getOutputStream opens the connection, so both apply to this
		// request.
		httpInstance.setConnectTimeout(connectTimeout);
		httpInstance.setReadTimeout(requestTimeout);
		final long st=System.nanoTime();
		
		try {
			try {
				// getOutputStream opens the connection, so the connect() call after the write adds
				// nothing; failures to encode or write become ConnectException.
				out = httpInstance.getOutputStream();
				out.write(params.toBytes(charset));
				out.flush();
				httpInstance.connect();
			} catch (IOException notUse) {
				// 捕捉异常,排除远程计算机拒绝网络连接的异常
				throw new ConnectException(notUse.getMessage());
			}
			try {
				// Only 200 returns data; any other status becomes HttpResponseError carrying the
				// server's code and message.
				if (httpInstance.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new HttpResponseError(httpInstance.getResponseCode(), httpInstance.getResponseMessage());
				} else {
					response = new ByteArrayOutputStream(1024);
					byte[] buffer = new byte[1024];
					int len = 0;
					in = httpInstance.getInputStream();
					// 获取http返回数据
					while ((len = in.read(buffer, 0, buffer.length)) != -1) {
						response.write(buffer, 0, len);
					}
					
					//计算网络从服务端返回数据的性能;
					long time=(System.nanoTime()-st)/1000000;
					// Logs the round trip, from before the body was written until the last byte
					// was read, in whole milliseconds.
					Log.i("--------use time-------","本次http("+httpInstance.getURL().toString()+")获取应答数据时间，用时为（ms）="+time);
					return response.toByteArray();
				}
			} catch(IOException ex) {
				throw new TimeoutException(ex.getMessage());
			}
		} finally {
			// Closes are guarded separately and swallow errors, so the result or exception already
			// leaving the method is kept.
			if (out != null) try {
				out.close();
			} catch (Exception err) {
			}
			if (in != null) try {
				in.close();
			} catch (Exception error) {
			}
			if (response != null) try {
				response.close();
			} catch (Exception errorfr) {
			}
		}
	}


}
