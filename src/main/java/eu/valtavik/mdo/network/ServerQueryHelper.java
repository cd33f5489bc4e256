/*
 * Wraps the backend's action-based HTTP API for the app. Each public method builds a request that
 * names an action and carries the caller's auth key, sends it through one of a few transport
 * helpers, and turns the JSON reply into model objects, booleans, ids or cache files. GET requests
 * go through queryServer, which returns the whole body as a JSONObject, or queryServerNew, which
 * returns a streaming JsonReader. Form POSTs go through queryServerPostJO and queryServerPostJR,
 * several update methods build their own multipart POST, and the download methods copy a response
 * body into a file obtained from CacheManager. Most replies carry an integer status matched
 * against AUTH_FAILED, SUCCESS and ERROR; an auth failure becomes AuthenticationFailedException,
 * while most other failures are logged or printed. The only stored state is the application
 * Context, used for connectivity checks, the user-agent version, the cache and the worker id.
 */
package eu.valtavik.mdo.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.CancellationReason;
import eu.valtavik.mdo.data.CustomStatusResponse;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.data.Quote;
import eu.valtavik.mdo.data.SiteSearchResult;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.Ticket;
import eu.valtavik.mdo.data.task.InputTask;
import eu.valtavik.mdo.data.task.LocationTask;
import eu.valtavik.mdo.data.task.SelectionTask;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.data.task.TrTask;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles query-related interaction with the backend server.
 * 
 */
public class ServerQueryHelper {
	
	/**
	 * Timeouts in milliseconds: 1000 ms to connect, 2000 ms to read. Only the GET helpers
	 * queryServer and queryServerNew apply them; the POST helpers and the download methods open
	 * connections without setting either.
	 */
	private static final int READ_TIMEOUT = 2000;
	private static final int CONNECT_TIMEOUT = 1000;
	
	/** Code for server response signifying failed authentication */
	public static final int AUTH_FAILED = 0;
	
	/** Code for server response signifying success */
	public static final int SUCCESS = 1;
	
	/** Code for server response signifying an error */
	public static final int ERROR = 2;
	
	
	/**
	 * Application Context kept for the life of the helper. isOnline reads the connectivity service
	 * from it, the POST helpers pass it to Utils.getVersionString for the user-agent header, and
	 * it also backs the CacheManager and AuthenticationManager instances that individual calls
	 * create.
	 */
	private Context appContext_m;
	
	
	/**
	 * Stores the Context as given; no network or cache work happens until a query method is
	 * called.
	 */
	public ServerQueryHelper(Context c) {
		appContext_m = c;
	}
	
	
	/**
	 * Queries the server with the given GET request.
	 * 
	 * @param request String used to query the server. Should be fully formed.
	 * @return JSONObject containing the server response.
	 */
	public JSONObject queryServer(String request) throws NoNetworkConnectionException, SocketTimeoutException {
		// The connectivity check runs before the URL is opened, so an offline device fails at once
		// with NoNetworkConnectionException instead of waiting out CONNECT_TIMEOUT.
		if (!isOnline())
			throw new NoNetworkConnectionException("No network connection available");
		
		// The authentication key is not written to the log
		Log.d("MDO", "Server query sent: " + String.valueOf(request).replaceAll("([?&])key=[^&]*", "$1key=***"));
		
		// Everything from URL parsing to JSON parsing sits in one try block. Any failure is
		// therefore caught below and rethrown as NoNetworkConnectionException, whether it is a
		// malformed URL, a timeout, an I/O error, an unexpected status or a body that is not JSON.
		try {
			URL url = new URL(request);
			// The cast means request has to be an https URL. For an http URL openConnection
			// returns a plain HttpURLConnection, the cast throws ClassCastException, and the catch
			// reports it as NoNetworkConnectionException.
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(READ_TIMEOUT);
			// Because Accept-Encoding is set by hand, the connection does not unwrap gzip on its
			// own, so the Content-Encoding header has to be checked below and the body wrapped in
			// GZIPInputStream here.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			
			InputStream in;
			
			// getResponseCode sends the request and waits for the status line, so both timeouts
			// can fire from this call onwards.
			int responseCode = urlConnection.getResponseCode();
			// A 200 body comes from the input stream and is gunzipped when the server says so. A
			// 4xx body is read from the error stream, because getInputStream throws for those
			// codes, so a JSON body sent with a 4xx code can still be parsed. Any other code
			// aborts the request, 3xx and 5xx included.
			if (responseCode == 200) {
				String encoding = urlConnection.getContentEncoding();
				if (encoding != null && encoding.equals("gzip")) {
					in = new GZIPInputStream(urlConnection.getInputStream());
				}
				else {
					in = new BufferedInputStream(urlConnection.getInputStream());
				}
			}
			else if (responseCode >= 400 && responseCode <= 499) {
				in = new BufferedInputStream(urlConnection.getErrorStream());
			}	
			else {
				// This exception is caught a few lines down, so callers see the HTTP code only in
				// the printed stack trace and not in the NoNetworkConnectionException they
				// receive.
				throw new Exception("Unrecoverable network error. Error code " + responseCode);
			}
				
			// readLine strips line terminators, so the builder holds the body without its
			// newlines. An empty body leaves an empty string, and the JSONObject constructor then
			// throws.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String response = reader.readLine();
			StringBuilder builder = new StringBuilder();

			while (response != null) {
				builder.append(response);
				response = reader.readLine();
			}
			// Closing the outermost stream also closes the gzip or buffered stream beneath it and
			// releases the body.
			in.close();
			
			// The body has to be a single JSON object. A top-level array or plain text makes this
			// constructor throw, which also ends as NoNetworkConnectionException.
			return new JSONObject(builder.toString());
		}

		catch (Exception e) {
			e.printStackTrace();
			throw new NoNetworkConnectionException("Invalid response from server");
		}
	}
	
	
	/**
	 * Queries the server with the given GET request.
	 * 
	 * @param request String used to query the server. Should be fully formed.
	 * @return JsonReader over the server response.
	 */
	public JsonReader queryServerNew(String request) throws NoNetworkConnectionException {
		// Same offline check as queryServer. The redaction regex below rewrites a key parameter
		// that follows ? or & directly, so ?action=x&key=abc&item=5 is logged as
		// ?action=x&key=***&item=5. A parameter that merely ends in key, such as &monkey=1, is
		// left alone.
		if (!isOnline())
			throw new NoNetworkConnectionException("No network connection available");
		
		// The authentication key is not written to the log
		Log.d("MDO", "Server query sent: " + String.valueOf(request).replaceAll("([?&])key=[^&]*", "$1key=***"));
		
		// Connection setup and status handling match queryServer, but the body is not read here.
		// The reader wraps the live stream and goes back to the caller, who parses it token by
		// token; nothing in this method closes it.
		try {
			URL url = new URL(request);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(READ_TIMEOUT);
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			
			InputStream in;
			
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				String encoding = urlConnection.getContentEncoding();
				if (encoding != null && encoding.equals("gzip")) {
					in = new GZIPInputStream(urlConnection.getInputStream());
				}
				else {
					in = new BufferedInputStream(urlConnection.getInputStream());
				}
			}
			else if (responseCode >= 400 && responseCode <= 499) {
				// Unlike queryServer, a gzip-encoded 4xx body is unwrapped here too, so both
				// success and error replies reach the JsonReader as plain text.
				String encoding = urlConnection.getContentEncoding();
				if (encoding != null && encoding.equals("gzip")) {
					in = new GZIPInputStream(urlConnection.getErrorStream());
				}
				else {
					in = new BufferedInputStream(urlConnection.getErrorStream());
				}
			}	
			else {
				// As in queryServer, this is caught below and rethrown as
				// NoNetworkConnectionException. The catch covers only the steps up to opening the
				// stream; malformed JSON shows up later, in the caller, as an IOException from
				// JsonReader.
				throw new Exception("Unrecoverable network error. Error code " + responseCode);
			}
				
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			
			return new JsonReader(reader);
		}

		catch (Exception e) {
			e.printStackTrace();
			throw new NoNetworkConnectionException("Invalid response from server");
		}
	}
	
	/**
	 * Queries the server using POST and returns the JsonReader in order to read it token by token.
	 * 
	 * @param backendUrl String containing the query URL.
	 * @param params List<NameValuePair> containing the parameters.
	 * @return JsonReader that can be processed as a stream.
	 */
	public JsonReader queryServerPostJR(String backendUrl, List<NameValuePair> params) throws NoNetworkConnectionException, ServerErrorException, IOException {
		// A fresh DefaultHttpClient is created after the offline check on each call; no client is
		// kept between requests.
		if (!isOnline())
			throw new NoNetworkConnectionException("No network connection available");

		AbstractHttpClient httpclient = new DefaultHttpClient();
		// The user agent carries the app version from Utils.getVersionString, set through the
		// client parameter named http.useragent.
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);
		// The form entity URL-encodes names and values as UTF-8, so unlike the GET helpers the
		// values in params need no escaping by the caller.
		httppost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		httppost.setHeader("Accept-Encoding", "gzip");
		// execute blocks until the response headers arrive. No connect or read timeout is set on
		// this client, so the library defaults apply.
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();

		int responseCode = response.getStatusLine().getStatusCode();

		// Content-Encoding is taken from the entity. A missing header leaves encoding empty, and
		// the body is then read without gzip unwrapping.
		Header encodingHeader = entity.getContentEncoding();
		String encoding = "";
		if (encodingHeader != null)
			encoding = encodingHeader.getValue();
		InputStream in;
		// Any status other than 200 throws ServerErrorException with the HTTP code before the body
		// is read. Unlike queryServer, a JSON body sent with a 4xx code is therefore never parsed
		// here.
		if (responseCode != 200) {
			throw new ServerErrorException("Unrecoverable network error. Error code ", responseCode);
		}
		if (encoding != null && encoding.equals("gzip")) {
			in = new GZIPInputStream(entity.getContent());
		}
		else {
			in = new BufferedInputStream(entity.getContent());
		}
			
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		// As with queryServerNew, the caller owns the returned reader and the response stream
		// beneath it.
		return new JsonReader(reader);
	}
	
	/**
	 * Queries the server using POST and returns the JSONObject.
	 * 
	 * @param backendUrl String containing the query URL.
	 * @param params List<NameValuePair> containing the parameters.
	 * @return JSONObject containing the server response.
	 */
	public JSONObject queryServerPostJO(String backendUrl, List<NameValuePair> params) throws IOException, JSONException, ServerErrorException, NoNetworkConnectionException {
		// Uses the same transport as queryServerPostJR up to the status check. The difference is
		// that the whole body is read and parsed into one JSONObject before the method returns.
		if (!isOnline())
			throw new NoNetworkConnectionException("No network connectivity");
		
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		HttpResponse httpResponse = httpclient.execute(httppost);
		HttpEntity entity = httpResponse.getEntity();

		int responseCode = httpResponse.getStatusLine().getStatusCode();
		Header encodingHeader = entity.getContentEncoding();
		String encoding = "";
		if (encodingHeader != null)
			encoding = encodingHeader.getValue();
		InputStream in;
		if (responseCode != 200) {
			// The exception's code is the HTTP status, for example 503, so callers can branch on
			// getErrorCode.
			throw new ServerErrorException("Server responded with error code ", responseCode);
		}
		else if (encoding != null && encoding.equals("gzip")) {
			in = new GZIPInputStream(entity.getContent());
		}
		else {
			in = new BufferedInputStream(entity.getContent());
		}
			
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		// Lines are joined without their terminators and the stream is closed before parsing. A
		// JSONException from malformed text therefore reaches the caller after the stream has been
		// released.
		String response = reader.readLine();
		StringBuilder builder = new StringBuilder();

		while (response != null) {
			builder.append(response);
			response = reader.readLine();
		}
		
		in.close();
		
		return new JSONObject(builder.toString());
	}
	
	
	/**
	 * Queries the backend for the items of the given location.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param arenaId
	 * @param lastSyncTimestamp
	 * @param haveIds
	 * @return List of items, empty if none or on failure.
	 */
	public List<Item> getItems(String authKey, String backendUrl, long arenaId, long lastSyncTimestamp, String haveIds) throws NoNetworkConnectionException, AuthenticationFailedException, SocketTimeoutException {
		// If anything but an auth failure in the status block below throws, including a missing or
		// non-array "items", the items parsed so far are returned. An ERROR or unknown status yields an empty list.
		List<Item> items = new ArrayList<Item>();
		
		// The GET URL is built by plain concatenation and none of these values is escaped, so
		// haveIds must already be URL-safe text. With arenaId 7, lastSyncTimestamp 0 and no
		// haveIds, the URL ends in ?action=getItemsByLocation&key=K&location=7&modified_since=0.
		StringBuilder queryBuilder = new StringBuilder(backendUrl);
		queryBuilder.append("?action=getItemsByLocation&key=");
		queryBuilder.append(authKey);
		queryBuilder.append("&location=");
		queryBuilder.append(arenaId);
		queryBuilder.append("&modified_since=");
		queryBuilder.append(lastSyncTimestamp);
		
		// A null haveIds leaves the parameter out altogether rather than sending an empty value.
		if (haveIds != null) {
			queryBuilder.append("&have_ids=");
			queryBuilder.append(haveIds);
		}
		
		// Exceptions from queryServer, NoNetworkConnectionException included, propagate unchanged;
		// only the reply handling below is guarded.
		JSONObject json = queryServer(queryBuilder.toString());
		try {
			int status = json.getInt("status");
			switch (status) {
			// If the reply has a message field, its text replaces the default; a missing message
			// keeps the default. The same pattern recurs in every status switch in this class.
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
				
			case SUCCESS:
				JSONArray jArray = (JSONArray) json.get("items");
				// Each element is cast to JSONObject and parsed by Item. If the element at index 3
				// of 10 fails, the catch returns a list holding the three items parsed before it.
				for (int i = 0; i < jArray.length(); ++i) {
					JSONObject temp = (JSONObject) jArray.get(i);
					Item it = new Item(temp);
					// Each item is tagged with the queried arena id, overriding whatever the Item
					// constructor set, so every returned item belongs to the location that was
					// asked for.
					it.arenaId_m = arenaId;
					items.add(it);
				}		
			}
		}
		catch (AuthenticationFailedException e) {
			throw e;
		}
		catch (Exception e) {
			return items;
		}
		return items;
	}
	
	
	/**
	 * Queries the backend and attempts to update a single item.
	 * Only the values that are set are sent.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param itemId
	 * @param realStartTime
	 * @param realStopTime
	 * @param realQuantity
	 * @param comment
	 * @return True if successful, otherwise false.
	 */
	public boolean updateItem(String authKey, String backendUrl, long itemId, long realStartTime, long realStopTime, 
			double realQuantity, String comment) throws NoNetworkConnectionException, AuthenticationFailedException, SocketTimeoutException,
			UnsupportedEncodingException {
		// Starts as false and only a SUCCESS status sets it. An ERROR reply, an unknown status or
		// a reply without a status therefore all return false.
		boolean result = false;
		
		StringBuilder queryBuilder = new StringBuilder(backendUrl);
		queryBuilder.append("?action=updateItem&key=");
		queryBuilder.append(authKey);
		queryBuilder.append("&item=");
		queryBuilder.append(itemId);
	
		// Zero or negative values mean not set and are left out. With realStartTime 0,
		// realStopTime 1200 and realQuantity 2.5, the query gains only
		// &real_end=1200&real_qty=2.5.
		if (realStartTime > 0) {
			queryBuilder.append("&real_start=");
			queryBuilder.append(realStartTime);
		}
		
		if (realStopTime > 0) {
			queryBuilder.append("&real_end=");
			queryBuilder.append(realStopTime);
		}
		
		if (realQuantity > 0.0d) {
			queryBuilder.append("&real_qty=");
			queryBuilder.append(realQuantity);
		}
		
		// A null comment is left out of the request. A space is sent as "%20", as in updateJobName.
		if (comment != null) {
			queryBuilder.append("&comment=");
			queryBuilder.append(URLEncoder.encode(comment, "utf-8").replace("+", "%20"));
		}
		
		// Network exceptions from queryServer propagate; the switch below handles only a reply
		// that parsed as JSON.
		JSONObject json = queryServer(queryBuilder.toString());
		try {
			int status = json.getInt("status");
			switch (status) {
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			case SUCCESS:
				result = true;
				break;
			// ERROR is logged with the server's message when there is one and leaves result false;
			// no exception is raised for it.
			case ERROR:
				errorMessage = "Server returned unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				break;
			}
		}
		catch (JSONException e) {
			// A reply without an integer status ends up here, and the method returns false.
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Renames a job through a GET request. The name is URL-encoded, while the key and id are
	 * appended as they are.
	 */
	public boolean updateJobName(String authKey, String backendUrl, long itemId, String name) throws SocketTimeoutException, NoNetworkConnectionException, UnsupportedEncodingException {
		boolean result = false;
		
		StringBuilder queryBuilder = new StringBuilder(backendUrl);
		queryBuilder.append("?action=updateJobName&key=");
		queryBuilder.append(authKey);
		queryBuilder.append("&id=");
		queryBuilder.append(itemId);
		queryBuilder.append("&name=");
		// URLEncoder produces form encoding, where a space becomes + and a literal + becomes %2B.
		// Replacing + afterwards therefore changes only spaces: a b+c encodes to a+b%2Bc and is
		// sent as a%20b%2Bc.
		String encoded = URLEncoder.encode(name, "utf-8");
		queryBuilder.append(encoded.replace("+", "%20"));
		
		queryServer(queryBuilder.toString());
		return result;
	}
	
	
	/**
	 * POST form of updateJobName. The form entity does the encoding, so name is passed raw.
	 * Transport, HTTP-status and JSON failures from queryServerPostJO surface through the declared
	 * Exception.
	 */
	public boolean updateJobNamePost(String authKey, String backendUrl, long itemId, String name)
			throws Exception {
		boolean result = false;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "updateJobName"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("id", Long.toString(itemId, 10)));
		params.add(new BasicNameValuePair("name", name));

		queryServerPostJO(backendUrl, params);
		return result;
	}

	
	/**
	 * Posts an updated task to the backend.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param task
	 * @return True if successful, otherwise false.
	 */
	public boolean updateTaskPost(String authKey, String backendUrl, Task task) throws NoNetworkConnectionException, ServerErrorException, JSONException, IOException, AuthenticationFailedException {
		// Starts as false and only a SUCCESS status sets it. Transport and HTTP-status failures
		// from queryServerPostJO throw instead of returning false.
		boolean result = false;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "updateTask"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("task", Long.toString(task.taskId_m, 10)));
		params.add(new BasicNameValuePair("completed", Long.toString(task.completedOn_m, 10)));
		
		// Only COMPLETED maps to state 1; every other Stateful.State value is sent as 0.
		if (task.state_m == Stateful.State.COMPLETED) {
			params.add(new BasicNameValuePair("state", "1"));
		}
		else {
			params.add(new BasicNameValuePair("state", "0"));
		}
			
		// getTaskResponse flattens the type-specific answer into one string. A task type it does
		// not handle yields an empty response.
		String response = getTaskResponse(task);
		params.add(new BasicNameValuePair("comment", task.getComment()));
		params.add(new BasicNameValuePair("response", response));
		
		JSONObject json = queryServerPostJO(backendUrl, params);
		try {
			int status = json.getInt("status");
			switch (status) {
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			case SUCCESS:
				result = true;
				break;
			case ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
	

	/**
	 * Posts an updated task to the backend.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param task
	 */
	public void updateTaskNewPost(String authKey, String backendUrl, Task task) throws AuthenticationFailedException {
		// Builds a multipart form whose text parts use the platform default charset, which on
		// Android is UTF-8. The changed values go in parts named data[...], and the task id goes
		// in a top-level id part.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);

		try {
			entity.addPart("action", new StringBody("updateTaskNew", Charset.defaultCharset()));
			entity.addPart("key", new StringBody(authKey, Charset.defaultCharset()));
			entity.addPart("id", new StringBody(Long.toString(task.taskId_m, 10), Charset.defaultCharset()));
			entity.addPart("data[completed]", new StringBody(Long.toString(task.completedOn_m, 10), Charset.defaultCharset()));
			entity.addPart("data[comment]", new StringBody(task.getComment(), Charset.defaultCharset()));
			entity.addPart("data[response]", new StringBody(getTaskResponse(task), Charset.defaultCharset()));
		} 
		catch (UnsupportedEncodingException e1) {
			// StringBody declares UnsupportedEncodingException. If one were thrown here, the parts
			// added before it would still be posted.
			e1.printStackTrace();
		}

		httppost.setEntity(entity);
		
		// The body is read and parsed whatever the HTTP status. A non-JSON page ends as a printed
		// JSONException, and the method returns normally.
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String responseStr = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (responseStr != null) {
				builder.append(responseStr);
				responseStr = reader.readLine();
			}
			in.close();
			
			JSONObject json = new JSONObject(builder.toString());
			switch (json.getInt("status")) {
			case SUCCESS:
				Log.d("MDO", "updateTaskNew: success");
				break;
			// ERROR reads message with getString, so a reply without that field throws
			// JSONException into the catch below instead of being logged.
			case ERROR:
				String errorMessage = json.getString("message");
				Log.e("MDO", errorMessage);
				break;
			// AUTH_FAILED is the only checked exception that leaves this method; the catch blocks
			// below handle JSON, protocol and I/O failures.
			case AUTH_FAILED:
				errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			}	
		} 
		catch (JSONException e) {
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Turns a task's answer into the single string the backend stores. The method chooses by
	 * Task.Type and casts to the matching subclass, so a task whose getType disagrees with its
	 * class throws ClassCastException. Types not listed produce an empty string.
	 */
	private String getTaskResponse(Task task) {
		String response = "";
		Task.Type taskType = task.getType();
		if (taskType == Task.Type.SELECT) {
			SelectionTask selTask = (SelectionTask) task;
			List<String> responses = selTask.getResponses();
			// Selection answers are joined with |. Responses a, b and c give a|b|c, a single
			// response gives just a, and no responses give an empty string.
			StringBuilder sb = new StringBuilder();
			if (responses.size() > 0)
				sb.append(responses.get(0));
			if (responses.size() > 1) {
				for (int index = 1; index < responses.size(); ++index) {
					sb.append('|');
					sb.append(responses.get(index));
				}
			}
			response = sb.toString();
		}
		else if (taskType == Task.Type.INPUT || taskType == Task.Type.QR_CODE || taskType == Task.Type.DATE || taskType == Task.Type.BOOLEAN) {
			// INPUT, QR_CODE, DATE and BOOLEAN tasks all keep their answer as the InputTask
			// response string, which is sent unchanged.
			InputTask inputTask = (InputTask) task;
			response = inputTask.getResponse();
		}
		else if (taskType == Task.Type.MEASUREMENT) {
			// Measurement answers are prefixed with the outcome. A COMPLETED task with response
			// 12.5 gives success|12.5, and a task in any other state gives fail|12.5.
			if (task.state_m == Stateful.State.COMPLETED) {
				response = "success|" + ((InputTask) task).getResponse();
			}
			else {
				response = "fail|" + ((InputTask) task).getResponse();
			}
		}
		else if (taskType == Task.Type.LOCATION) {
			LocationTask locTask = (LocationTask) task;
			// Location tasks are serialized through LocationTask.toString, so changing that method
			// changes what the server receives.
			response = locTask.toString();
		}
		else if (taskType == Task.Type.TR) {
			TrTask trTask = (TrTask) task;
			response = trTask.getResponse();
		}
		
		return response;
	}
	
	
	/**
	 * Attempts to enter location at the given arena, including timestamp, lat-lon,
	 * and optionally GPS coordinates.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param locationID
	 * @param timeStampMsec
	 * @param latitude
	 * @param longitude
	 * @param updateCoordinates
	 * @throws NoNetworkConnectionException 
	 * @throws AuthenticationFailedException 
	 * @throws SocketTimeoutException 
	 */
	public boolean enterLocation(String authKey, String backendUrl, long locationID, long timeStampMsec, double latitude, 
			double longitude, boolean updateCoordinates) throws NoNetworkConnectionException, AuthenticationFailedException, SocketTimeoutException {
		boolean result = false;
		
		// All values are appended unescaped, and the doubles use Double.toString form. Latitude
		// 60.5 is sent as 60.5, while a very small value such as 0.00001 appears in exponent form
		// as 1.0E-5.
		StringBuilder queryBuilder = new StringBuilder(backendUrl);
		queryBuilder.append("?action=enterLocation&key=");
		queryBuilder.append(authKey);
		queryBuilder.append("&location=");
		queryBuilder.append(locationID);
		queryBuilder.append("&tstamp=");
		// Integer division truncates, so 12345678 ms is sent as 12345.
		queryBuilder.append(timeStampMsec / 1000);  // Milliseconds to seconds
		queryBuilder.append("&lat=");
		queryBuilder.append(latitude);
		queryBuilder.append("&lon=");
		queryBuilder.append(longitude);
		queryBuilder.append("&update_coordinates=");
		// update_coordinates is sent as 1 or 0 rather than as true or false.
		if (updateCoordinates)
			queryBuilder.append(1);
		else
			queryBuilder.append(0);
		
		JSONObject json = queryServer(queryBuilder.toString());
		try {
			int status = json.getInt("status");
			switch (status) {
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			case SUCCESS:
				result = true;
				break;
			case ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Attempts to enter location at the given arena, including timestamp, lat-lon,
	 * and optionally GPS coordinates. Uses POST query.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param locationID
	 * @param timeStampMsec
	 * @param latitude
	 * @param longitude
	 * @param updateCoordinates
	 * @throws NoNetworkConnectionException 
	 * @throws IOException 
	 * @throws JSONException 
	 * @throws ServerErrorException 
	 * @throws AuthenticationFailedException 
	 */
	public boolean enterLocationPost(String authKey, String backendUrl, long locationID, long timeStampMsec, double latitude, 
			double longitude, boolean updateCoordinates) 
					throws NoNetworkConnectionException, ServerErrorException, JSONException, IOException, AuthenticationFailedException {
		// Same fields and status handling as enterLocation, but posted as a form through
		// queryServerPostJO. That helper also throws ServerErrorException for any reply other than
		// 200.
		boolean result = false;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "enterLocation"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("location", Long.toString(locationID, 10)));
		params.add(new BasicNameValuePair("tstamp", Long.toString(timeStampMsec / 1000, 10)));  // Milliseconds to seconds
		params.add(new BasicNameValuePair("lat", Double.toString(latitude)));
		params.add(new BasicNameValuePair("lon", Double.toString(longitude)));
		
		if (updateCoordinates)
			params.add(new BasicNameValuePair("update_coordinates", Integer.toString(1, 10)));
		else
			params.add(new BasicNameValuePair("update_coordinates", Integer.toString(0, 10)));

		JSONObject json = queryServerPostJO(backendUrl, params);
		try {
			int status = json.getInt("status");
			switch (status) {
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			case SUCCESS:
				result = true;
				break;
			case ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Leaves the given location in a similar fashion to entering.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param locationID
	 * @param timeStampMsec
	 * @param latitude
	 * @param longitude
	 * @throws NoNetworkConnectionException 
	 * @throws AuthenticationFailedException 
	 * @throws SocketTimeoutException 
	 */
	public boolean leaveLocation(String authKey, String backendUrl, long locationID, long timeStampMsec, double latitude, 
			double longitude) throws NoNetworkConnectionException, AuthenticationFailedException, SocketTimeoutException {
		// Mirrors enterLocation without the update_coordinates flag; tstamp is again whole
		// seconds, truncated by integer division.
		boolean result = false;
		
		StringBuilder queryBuilder = new StringBuilder(backendUrl);
		queryBuilder.append("?action=leaveLocation&key=");
		queryBuilder.append(authKey);
		queryBuilder.append("&location=");
		queryBuilder.append(locationID);
		queryBuilder.append("&tstamp=");
		queryBuilder.append(timeStampMsec / 1000);
		queryBuilder.append("&lat=");
		queryBuilder.append(latitude);
		queryBuilder.append("&lon=");
		queryBuilder.append(longitude);
	
		JSONObject json = queryServer(queryBuilder.toString());
		try {
			int status = json.getInt("status");
			switch (status) {
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			case SUCCESS:
				result = true;
				break;
			case ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	

	/**
	 * Leaves the given location in a similar fashion to entering using POST.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param locationID
	 * @param timeStampMsec
	 * @param latitude
	 * @param longitude
	 * @throws NoNetworkConnectionException 
	 * @throws IOException 
	 * @throws JSONException 
	 * @throws ServerErrorException 
	 * @throws AuthenticationFailedException 
	 */
	public boolean leaveLocationPost(String authKey, String backendUrl, long locationID, long timeStampMsec, double latitude, 
			double longitude) throws NoNetworkConnectionException, ServerErrorException, JSONException, IOException, AuthenticationFailedException {
		// Form POST version of leaveLocation with the same status handling. Here a non-200 reply
		// throws ServerErrorException instead of passing through queryServer's catch.
		boolean result = false;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "leaveLocation"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("location", Long.toString(locationID, 10)));
		params.add(new BasicNameValuePair("tstamp", Long.toString(timeStampMsec / 1000L, 10)));  // Milliseconds to seconds
		params.add(new BasicNameValuePair("lat", Double.toString(latitude)));
		params.add(new BasicNameValuePair("lon", Double.toString(longitude)));

		JSONObject json = queryServerPostJO(backendUrl, params);
		try {
			int status = json.getInt("status");
			switch (status) {
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			case SUCCESS:
				result = true;
				break;
			case ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Reports whether the active network is connected or still connecting; no active network gives
	 * false. A network that is still connecting counts as online, so a true result does not ensure
	 * the next request will reach the server. Reading the active network needs the
	 * ACCESS_NETWORK_STATE permission.
	 */
	public boolean isOnline() {
		ConnectivityManager conMan = (ConnectivityManager) appContext_m.
		getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo interwebz = conMan.getActiveNetworkInfo();
		if (interwebz != null && interwebz.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Downloads an arbitrary file into the cache.
	 * 
	 * @param filePathStr
	 * @param fileName_s
	 * @return The cache file for the given name.
	 * @throws ServerErrorException 
	 */
	public File downloadFile(String filePathStr, String fileName_s) throws ServerErrorException {

		// The target File comes from CacheManager for the given name. It is returned whether or
		// not the copy below succeeds, except when a 4xx or 5xx status throws.
		CacheManager caMa = new CacheManager(appContext_m);
		File file = caMa.getFile(fileName_s);
		try {
			int bufferSize = 4096;
		    // filePathStr must be a complete https URL including any query string. No timeouts are
		    // set on this connection.
		    URL url = new URL(filePathStr);
		    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		    int status = conn.getResponseCode();
		    
		    // 1xx and 3xx codes are only logged, and the body is still read; 2xx codes, and any
		    // code outside 100 to 599, fall through silently. 4xx and 5xx codes throw
		    // ServerErrorException with the HTTP code before the file is opened, so an existing
		    // cache file is left untouched in that case.
		    if (status >= 100 && status < 200) {
		    	Log.d("MDO", conn.getResponseMessage());
		    }
		    else if (status >= 300 && status <= 399) {
		    	Log.d("MDO", conn.getResponseMessage());
		    }
		    else if (status >= 400 && status <= 499) {
		    	Log.e("MDO", conn.getResponseMessage());
		    	throw new ServerErrorException(conn.getResponseMessage(), status);
		    }
		    else if (status >= 500 && status <= 599) {
		    	Log.e("MDO", conn.getResponseMessage());
		    	throw new ServerErrorException(conn.getResponseMessage(), status);
		    }
		    
		    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
		  
		    // Opening the FileOutputStream truncates any earlier contents of the cache file, so a
		    // failure after this point can leave the file partly written.
		    FileOutputStream fos = new FileOutputStream(file);
		    BufferedOutputStream bos = new BufferedOutputStream(fos, bufferSize);
		    
		    byte[] data = new byte[bufferSize];
		    int bytesRead = 0;
		    // read returns -1 at the end of the stream, and a read of 0 bytes writes nothing and
		    // loops again. With the 4096-byte buffer, a 10000-byte body takes at least three
		    // reads.
		    while ((bytesRead = bis.read(data, 0, bufferSize)) >= 0) {
		    	bos.write(data, 0, bytesRead);
		    }
		    	
		    // bos is flushed before fos is closed, so no buffered bytes are lost; the later
		    // bos.close has nothing left to write.
		    fos.flush();
		    bos.flush();
		    
		    fos.close();
		    bos.close();
		    bis.close();
		  } 
		
		catch (MalformedURLException e) {
            // URL and I/O failures, timeouts included, are printed and swallowed, and the method
            // then returns the same File.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		return file;
	}
	
	
	/**
	 * Fetches an attachment image by POSTing action getImage with the file id. The reply is then
	 * copied into the named cache file exactly as in downloadFile.
	 */
	public File downloadLatestImagePost(String backendUrl, String authKey, long documentId, String fileName_s) throws ServerErrorException {

		CacheManager caMa = new CacheManager(appContext_m);
		File file = caMa.getFile(fileName_s);
		
		try {
			int bufferSize = 4096;
			URL url = new URL(backendUrl);
		    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		    // setDoOutput(true) is what lets getOutputStream send a request body; the POST method
		    // is also set explicitly.
		    conn.setRequestMethod("POST");
		    conn.setDoInput(true);
		    conn.setDoOutput(true);
		    
		    OutputStream os = conn.getOutputStream();
			// The body is hand-built form text without URL-encoding, so authKey must not contain
			// characters such as & or =.
			String params = "action=getImage&key=" + authKey + "&file_id=" + documentId;
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(params);
			writer.flush();
			writer.close();
			os.close();
		    
		    // The body has to be written and its stream closed before getResponseCode, because
		    // that call sends the request and reads the status line.
		    int status = conn.getResponseCode();
		    
		    if (status >= 100 && status < 200) {
		    	Log.d("MDO", conn.getResponseMessage());
		    }
		    else if (status >= 300 && status <= 399) {
		    	Log.d("MDO", conn.getResponseMessage());
		    }
		    else if (status >= 400 && status <= 499) {
		    	Log.e("MDO", conn.getResponseMessage());
		    	throw new ServerErrorException(conn.getResponseMessage(), status);
		    }
		    else if (status >= 500 && status <= 599) {
		    	Log.e("MDO", conn.getResponseMessage());
		    	throw new ServerErrorException(conn.getResponseMessage(), status);
		    }
		    
		    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
		  
		    FileOutputStream fos = new FileOutputStream(file);
		    BufferedOutputStream bos = new BufferedOutputStream(fos, bufferSize);
		    
		    byte[] data = new byte[bufferSize];
		    int bytesRead = 0;
		    while ((bytesRead = bis.read(data, 0, bufferSize)) >= 0) {
		    	bos.write(data, 0, bytesRead);
		    }
		    	
		    fos.flush();
		    bos.flush();
		    
		    fos.close();
		    bos.close();
		    bis.close();
		  } 
		
		catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		return file;
	}
	
	
	/**
	 * Downloads a document into the cache using POST.
	 * 
	 * @param backendUrl
	 * @param authKey
	 * @param documentId
	 * @param fileName_s
	 * @return The cache file for the given name.
	 * @throws ServerErrorException 
	 */
	public File downloadFilePost(String backendUrl, String authKey, long documentId, String fileName_s) throws ServerErrorException {

		// Same flow as downloadLatestImagePost, but the action is downloadFile and the id goes in
		// the document field.
		CacheManager caMa = new CacheManager(appContext_m);
		File file = caMa.getFile(fileName_s);
		
		try {
			int bufferSize = 4096;
			URL url = new URL(backendUrl);
		    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		    conn.setRequestMethod("POST");
		    conn.setDoInput(true);
		    conn.setDoOutput(true);
		    
		    OutputStream os = conn.getOutputStream();
			String params = "action=downloadFile&key=" + authKey + "&document=" + documentId;
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(params);
			writer.flush();
			writer.close();
			os.close();
		    
		    int status = conn.getResponseCode();
		    
		    if (status >= 100 && status < 200) {
		    	Log.d("MDO", conn.getResponseMessage());
		    }
		    else if (status >= 300 && status <= 399) {
		    	Log.d("MDO", conn.getResponseMessage());
		    }
		    else if (status >= 400 && status <= 499) {
		    	Log.e("MDO", conn.getResponseMessage());
		    	throw new ServerErrorException(conn.getResponseMessage(), status);
		    }
		    else if (status >= 500 && status <= 599) {
		    	Log.e("MDO", conn.getResponseMessage());
		    	throw new ServerErrorException(conn.getResponseMessage(), status);
		    }
		    
		    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
		  
		    FileOutputStream fos = new FileOutputStream(file);
		    BufferedOutputStream bos = new BufferedOutputStream(fos, bufferSize);
		    
		    byte[] data = new byte[bufferSize];
		    int bytesRead = 0;
		    while ((bytesRead = bis.read(data, 0, bufferSize)) >= 0) {
		    	bos.write(data, 0, bytesRead);
		    }
		    	
		    fos.flush();
		    bos.flush();
		    
		    fos.close();
		    bos.close();
		    bis.close();
		  } 
		
		catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		return file;
	}
	
	
	/**
	 * Downloads an attachment by GET, with the key and document id in the query, into a cache file
	 * named after the attachment. A 4xx or 5xx status is printed and gives null; any other failure
	 * inside downloadFile still returns its File.
	 */
	public File downloadAttachment(String authKey, String backendUrl, Attachment att) {
			
		StringBuilder builder = new StringBuilder(backendUrl);
		builder.append("?action=downloadFile&key=");
		builder.append(authKey);
		builder.append("&document=");
		builder.append(att.remoteId_m);
		
		File attachmentFile = null;
		try {
			attachmentFile = downloadFile(builder.toString(), att.getFileName());
		}
		catch (ServerErrorException e) {
			e.printStackTrace();
		}
		
		return attachmentFile;
	}
	
	
	/**
	 * Picks the POST download by content type. It returns null only when a 4xx or 5xx status
	 * throws ServerErrorException.
	 */
	public File downloadAttachmentPost(String authKey, String backendUrl, Attachment att) {
		File attachmentFile = null;
		try {
			// matches has to fit the whole string, so image/png and image/jpeg use the image call,
			// while application/pdf and text/plain go through downloadFilePost.
			if (att.getContentType().matches("image/.*")) {
				// An image, use a special call to get the latest revision
				attachmentFile = downloadLatestImagePost(backendUrl, authKey, att.remoteId_m, att.getFileName());
			}
			else {
				attachmentFile = downloadFilePost(backendUrl, authKey, att.remoteId_m, att.getFileName());
			}
		}
		catch (ServerErrorException e) {
			e.printStackTrace();
		}
		
		return attachmentFile;
	}
	
	
	/**
	 * Checks the server for the lastest version of the app.
	 * Returns the the version code of said latest version.
	 * Returns -1 if anything goes wrong.
	 * 
	 * @return Latest version code of NA app if found, otherwise -1
	 */
	public int checkLatestVersion(String packageName) throws NoNetworkConnectionException {
		// Fails at once when offline. Any later failure, such as an empty reply or non-numeric
		// text, yields -1.
		if (!isOnline())
			throw new NoNetworkConnectionException("Network connection not available");
		
		int latestVersionCode = -1;
		
		try {
			URL url = new URL("https://updates.example/publish/" + packageName);
			// openStream opens a connection with no timeouts set here, and only the first line of
			// the reply is read.
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String whatsNewLine = in.readLine();
			in.close();
			// An empty body makes readLine return null, so trim throws NullPointerException and
			// the catch leaves -1. A first line of " 42 " parses to 42.
			whatsNewLine = whatsNewLine.trim();
			latestVersionCode = Integer.parseInt(whatsNewLine);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return latestVersionCode;
	}
	
	
	/**
	 * Downloads a report with the given attributes, if enough measurements available
	 * 
	 * @param startTime
	 * @param stopTime
	 * @param lat_d
	 * @param lon_d
	 * @return File containing the report
	 * @throws NotEnoughMeasurementsException 
	 */
	public File requestReport(long startTime, long stopTime, double lat_d, 
			double lon_d, int radius) throws NotEnoughMeasurementsException {
		
		// The query is built by unescaped concatenation with no auth key, and the radius goes in
		// as a plain integer.
		StringBuilder builder = new StringBuilder("https://updates.example/backend/na/report.php");
		builder.append("?action=requestReport");
		builder.append("&start_time=");
		builder.append(startTime);
		builder.append("&stopTime=");
		builder.append(stopTime);
		builder.append("&latitude=");
		builder.append(lat_d);
		builder.append("&longitude=");
		builder.append(lon_d);
		builder.append("&radius=");
		builder.append(radius);
		
		CacheManager caMa = new CacheManager(appContext_m);
		// The cache file name embeds the current time in milliseconds, so each call gets its own
		// report file, for example report_1234.pdf at time 1234. Only the name is passed on, and
		// downloadFile asks CacheManager for the file again by that name.
		File file = caMa.getFile("report_" + System.currentTimeMillis() + ".pdf");
		
		File measurementFile = null;
		try {
			measurementFile = downloadFile(builder.toString(), file.getName());
		}
		catch (ServerErrorException e) {
			// A 500 status is mapped to NotEnoughMeasurementsException. Any other
			// ServerErrorException is printed and null is returned.
			if (e.getErrorCode() == 500) {
				throw new NotEnoughMeasurementsException("Not enough measurements");
			}
			e.printStackTrace();
		}
		
		return measurementFile;
	}
	
	
	/**
	 * Sends a copy command to the backend API
	 * 
	 * @param authKey
	 * @param jobId
	 */
	public void copyItem(String authKey, String backendUrl, long jobId, boolean includeResponses, SQLiteDatabase writeableDb) 
			throws NoNetworkConnectionException, AuthenticationFailedException, SocketTimeoutException {
		
		// Builds the GET for copyItem, sending include_responses as 1 or 0.
		StringBuilder builder = new StringBuilder(backendUrl);
		builder.append("?action=copyItem");
		builder.append("&key=");
		builder.append(authKey);
		builder.append("&item=");
		builder.append(jobId);
		builder.append("&include_responses=");
		if (includeResponses) {
			builder.append(1);
		}
		else {
			builder.append(0);
		}
		
		JSONObject json = queryServer(builder.toString());
		try {
			int status = json.getInt("status");
			switch (status) {
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			case SUCCESS:
				// On SUCCESS the data object is passed to MdoDatabaseQueryHelper.updateCopiedIds,
				// along with the worker id from AuthenticationManager. This runs inside a
				// transaction on the caller's writable database.
				JSONObject data = (JSONObject) json.get("data");
				AuthenticationManager auth = new AuthenticationManager(appContext_m);
				writeableDb.beginTransaction();
				MdoDatabaseQueryHelper.updateCopiedIds(data, auth.getWorkerId(), writeableDb);
				// Marking the transaction successful before endTransaction is what commits the
				// changes; endTransaction without that mark rolls them back.
				writeableDb.setTransactionSuccessful();
				writeableDb.endTransaction();
				break;
			case ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a copy command to the backend API using POST
	 * 
	 * @param authKey
	 * @param jobId
	 */
	public void copyItemPost(String authKey, String backendUrl, long jobId, boolean includeResponses, SQLiteDatabase writeableDb) 
			throws NoNetworkConnectionException, ServerErrorException, JSONException, IOException, AuthenticationFailedException {

		// POST version of copyItem with the same database update. A non-200 reply throws
		// ServerErrorException before the database is touched.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "copyItem"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("item", Long.toString(jobId, 10)));
		
		if (includeResponses) {
			params.add(new BasicNameValuePair("include_responses", "1"));
		}
		else {
			params.add(new BasicNameValuePair("include_responses", "0"));
		}
		
		JSONObject json = queryServerPostJO(backendUrl, params);
		try {
			int status = json.getInt("status");
			switch (status) {
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			case SUCCESS:
				JSONObject data = (JSONObject) json.get("data");
				AuthenticationManager auth = new AuthenticationManager(appContext_m);
				writeableDb.beginTransaction();
				MdoDatabaseQueryHelper.updateCopiedIds(data, auth.getWorkerId(), writeableDb);
				writeableDb.setTransactionSuccessful();
				writeableDb.endTransaction();
				break;
			case ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {
					errorMessage = "Server returned unspecified error.";
				}
				Log.e("MDO", errorMessage);
				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Updates location coordinates.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param locationID
	 * @param latitude
	 * @param longitude
	 * @return True if successful, otherwise false.
	 * @throws NoNetworkConnectionException 
	 * @throws AuthenticationFailedException 
	 * @throws SocketTimeoutException 
	 */
	public boolean updateLocationCoordinates(String authKey, String backendUrl, long locationID, double latitude, 
			double longitude) throws NoNetworkConnectionException, AuthenticationFailedException, SocketTimeoutException {
		boolean result = false;
		
		// Sends new coordinates by GET. As elsewhere, the doubles are appended in Double.toString
		// form without escaping.
		StringBuilder queryBuilder = new StringBuilder(backendUrl);
		queryBuilder.append("?action=updateLocationCoordinates&key=");
		queryBuilder.append(authKey);
		queryBuilder.append("&location=");
		queryBuilder.append(locationID);
		queryBuilder.append("&lat=");
		queryBuilder.append(latitude);
		queryBuilder.append("&lon=");
		queryBuilder.append(longitude);
		
		JSONObject json = queryServer(queryBuilder.toString());
		try {
			int status = json.getInt("status");
			switch (status) {
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			case SUCCESS:
				result = true;
				break;
			case ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Updates location coordinates using POST.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param locationID
	 * @param latitude
	 * @param longitude
	 * @return True if successful, otherwise false.
	 * @throws NoNetworkConnectionException 
	 * @throws AuthenticationFailedException 
	 * @throws ServerErrorException 
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public boolean updateLocationCoordinatesPost(String authKey, String backendUrl, long locationID, double latitude, 
			double longitude) throws NoNetworkConnectionException, ServerErrorException, JSONException, IOException, AuthenticationFailedException {
		// Form POST version of updateLocationCoordinates with the same status handling. Transport
		// and non-200 failures throw from queryServerPostJO.
		boolean result = false;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "updateLocationCoordinates"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("location", Long.toString(locationID, 10)));
		params.add(new BasicNameValuePair("lat", Double.toString(latitude)));
		params.add(new BasicNameValuePair("lon", Double.toString(longitude)));
		
		JSONObject json = queryServerPostJO(backendUrl, params);
		try {
			int status = json.getInt("status");
			switch (status) {
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			case SUCCESS:
				result = true;
				break;
			case ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Returns the arena id from the reply's arena_id field. The result is -1 when the field is
	 * missing, cannot be read as an int, or is 0; network failures throw.
	 */
	public long getUserLocation(String authKey, String backendUrl) throws SocketTimeoutException, NoNetworkConnectionException {
		
		String queryString = backendUrl + "?action=getUserLocation&key=" + authKey;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "copyItem"));
		params.add(new BasicNameValuePair("key", authKey));
		JSONObject json = queryServer(queryString);
		
		long arenaId = -1;
		try {
			// getInt accepts a numeric string such as "12" as well as a number. The 0 check means
			// that 0 and a missing field both come back as -1.
			arenaId = json.getInt("arena_id");
			if (arenaId == 0)
				arenaId = -1;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return arenaId;
	}
	
	
	/**
	 * POST version of getUserLocation with the same arena_id handling. Transport, HTTP-status and
	 * body-parse failures throw.
	 */
	public long getUserLocationPost(String authKey, String backendUrl) throws NoNetworkConnectionException, ServerErrorException, JSONException, IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getUserLocation"));
		params.add(new BasicNameValuePair("key", authKey));
		
		JSONObject json = queryServerPostJO(backendUrl, params);
		
		long arenaId = -1;
		try {
			arenaId = json.getInt("arena_id");
			if (arenaId == 0)
				arenaId = -1;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return arenaId;
	}
	
	
	/**
	 * Updates a file description by GET from an Attachment. The description is percent-encoded
	 * with spaces as %20, and the remote id goes in as a decimal string.
	 */
	public void updateAttachment(String authKey, Attachment att, String backendUrl) throws SocketTimeoutException, NoNetworkConnectionException,
			UnsupportedEncodingException {
		StringBuilder queryBuilder = new StringBuilder(backendUrl);
		queryBuilder.append("?action=updateFileDesc&key=");
		queryBuilder.append(authKey);
		queryBuilder.append("&file_id=");
		queryBuilder.append(Long.toString(att.remoteId_m, 10));
		queryBuilder.append("&description=");
		queryBuilder.append(URLEncoder.encode(att.getDescription(), "utf-8").replace("+", "%20"));
		
		queryServer(queryBuilder.toString());
	}
	
	
	/**
	 * Sends the same request as the Attachment overload, taking the id and description directly.
	 */
	public void updateAttachment(String authKey, String backendUrl, long remoteId, String description) throws SocketTimeoutException, NoNetworkConnectionException, UnsupportedEncodingException {
		StringBuilder queryBuilder = new StringBuilder(backendUrl);
		queryBuilder.append("?action=updateFileDesc&key=");
		queryBuilder.append(authKey);
		queryBuilder.append("&file_id=");
		queryBuilder.append(Long.toString(remoteId, 10));
		queryBuilder.append("&description=");
		
		String encoded = URLEncoder.encode(description, "utf-8");
		queryBuilder.append(encoded.replace("+", "%20"));
		
		queryServer(queryBuilder.toString());
	}
	
	
	/**
	 * Updates an attachment description using a POST query.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param remoteId
	 * @param description
	 * @throws IOException
	 * @throws NoNetworkConnectionException
	 * @throws ServerErrorException
	 * @throws JSONException
	 */
	public void updateAttachmentPost(String authKey, String backendUrl, long remoteId, String description) 
			throws IOException, NoNetworkConnectionException, ServerErrorException, JSONException {
		
		// Form POST version; the entity encodes the description, so it is passed raw. The reply is
		// parsed but its status is not examined.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "updateFileDesc"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("file_id", Long.toString(remoteId, 10)));
		params.add(new BasicNameValuePair("description", description));

		queryServerPostJO(backendUrl, params);
	}
	
	
	/**
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @return List of locations, null if the response contained no success status.
	 * @throws NoNetworkConnectionException
	 * @throws AuthenticationFailedException
	 * @throws SocketTimeoutException
	 */
	public List<Location> getLocationsNew(String authKey, String backendUrl, long lastSyncTimestamp, String haveIds) 
			throws NoNetworkConnectionException, AuthenticationFailedException, SocketTimeoutException {
		List<Location> locations = new ArrayList<Location>();
		
		StringBuilder queryBuilder = new StringBuilder(backendUrl);
		queryBuilder.append("?action=getLocations&key=");
		queryBuilder.append(authKey);
		queryBuilder.append("&modified_since=");
		queryBuilder.append(lastSyncTimestamp);
		
		if (haveIds != null) {
			queryBuilder.append("&have_ids=");
			queryBuilder.append(haveIds);
		}
		
		// The reader is set to lenient, so JsonReader also accepts relaxed syntax such as unquoted
		// names; the other streaming methods here keep the strict default.
		JsonReader jr = queryServerNew(queryBuilder.toString());
		jr.setLenient(true);
			
		String name = "";
		String error = "";
		boolean isNull = false;
		int status = -1;
		
		try {
			// Fields are read in order, and status has to come before the payload. In
			// {"status":1,"locations":[...]} the locations are read, but in
			// {"locations":[...],"status":1} the else branch skips them and an empty list is
			// returned.
			jr.beginObject();
			while (jr.hasNext()) {
				name = jr.nextName();
				
				isNull = false;
				// The null check makes a null status or a null payload be skipped rather than read
				// with nextInt or beginArray, either of which would throw IllegalStateException.
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					status = jr.nextInt();
					
					switch (status) {
						// Only the field right after status is checked for a message. If that
						// field is something else, its value is skipped and the default text is
						// used.
						case ServerQueryHelper.AUTH_FAILED:
							error = "Authentication error.";
							
							if (jr.hasNext()) {
								isNull = false;
								if (jr.peek() == JsonToken.NULL) {
									isNull = true;
								}
								
								name = jr.nextName();
								if (name.equals("message") && !isNull) {
									error = jr.nextString();
								}
								else {
									jr.skipValue();
								}
							}
							throw new AuthenticationFailedException(error);
			
						// After SUCCESS the remaining fields are read here, and the list is
						// returned from inside the object without calling endObject.
						case ServerQueryHelper.SUCCESS:
							while (jr.hasNext()) {
								
								isNull = false;
								if (jr.peek() == JsonToken.NULL) {
									isNull = true;
								}
								
								name = jr.nextName();
								if (name.equals("locations") && !isNull) {
									jr.beginArray();
									while (jr.hasNext()) {
										jr.beginObject();
										// Location(JsonReader) receives the reader just inside
										// each element object and has to consume all of its
										// fields, because endObject follows immediately.
										Location location = new Location(jr);
										locations.add(location);
										jr.endObject();
									}
									jr.endArray();
								}
								else {
									jr.skipValue();
								}
							}
							return locations;
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();
		} 
		catch (IOException e) {
			// MalformedJsonException and other stream errors are IOExceptions and end here,
			// returning null. An IllegalStateException from a wrong token type is not caught.
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * 
	 * @param query
	 * @return List of matching locations
	 * @throws NoNetworkConnectionException 
	 * @throws SocketTimeoutException 
	 * @throws UnsupportedEncodingException 
	 */
	public List<Location> searchLocationNames(String authKey, String backendUrl, String query) 
			throws UnsupportedEncodingException, SocketTimeoutException, NoNetworkConnectionException {
		
		// mobile=1 is sent on every call, and only the query text is percent-encoded.
		StringBuilder builder = new StringBuilder(backendUrl);
		builder.append("?action=getSitesMiniNew");
		builder.append("&key=");
		builder.append(authKey);
		builder.append("&mobile=");
		builder.append(1);
		builder.append("&q=");
		
		String encoded = URLEncoder.encode(query, "utf-8");
		builder.append(encoded.replace("+", "%20"));
		
		List<Location> locations = new ArrayList<Location>();
		
		JSONObject json = queryServer(builder.toString());
		
		try {
			JSONArray jArray = json.getJSONArray("sites");
			for (int i = 0; i < jArray.length(); ++i) {
				JSONObject jSite = jArray.getJSONObject(i);
				
				// Location.newLocation can return null for a site entry, which is then dropped, so
				// the list can be shorter than the sites array.
				Location tempLoc = Location.newLocation(jSite);
				if (tempLoc != null)
					locations.add(tempLoc);
			}
		}
		catch (JSONException e) {
			// A missing sites array or a bad element stops the loop, and the locations parsed so
			// far are returned.
			e.printStackTrace();
		}
		
		return locations;
	}
	
	
	/**
	 * 
	 * Uses POST.
	 * 
	 * @param query
	 * @return SiteSearchResult containing the matching locations
	 * @throws NoNetworkConnectionException 
	 * @throws JSONException 
	 * @throws ServerErrorException 
	 * @throws IOException 
	 */
	public SiteSearchResult searchLocationNamesPost(String authKey, String backendUrl, String query) 
			throws IOException, NoNetworkConnectionException, ServerErrorException, JSONException {
		
		// Parses the same way as searchLocationNames and wraps the results in a SiteSearchResult
		// without paging information.
		List<Location> locations = new ArrayList<Location>();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getSitesMiniNew"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("mobile", "1"));
		params.add(new BasicNameValuePair("q", query));
		
		JSONObject json = queryServerPostJO(backendUrl, params);
		SiteSearchResult result = new SiteSearchResult();
		try {
			JSONArray jArray = json.getJSONArray("sites");
			for (int i = 0; i < jArray.length(); ++i) {
				JSONObject jSite = jArray.getJSONObject(i);
				
				Location tempLoc = Location.newLocation(jSite);
				if (tempLoc != null)
					locations.add(tempLoc);
			}
			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		result.setLocations(locations);
		return result;
	}
	
	
	/**
	 * 
	 * Uses POST.
	 * 
	 * @param query
	 * @return SiteSearchResult containing the matching locations and paging info
	 * @throws NoNetworkConnectionException 
	 * @throws JSONException 
	 * @throws ServerErrorException 
	 * @throws IOException 
	 */
	public SiteSearchResult searchLocationNamesPost(String authKey, String backendUrl, String query, String limit, String page) 
			throws IOException, NoNetworkConnectionException, ServerErrorException, JSONException {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getSitesMiniNew"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("mobile", "1"));
		// A blank or whitespace-only query leaves q out altogether. query must not be null, since
		// trim is called on it.
		if(!query.trim().equals("")){
			params.add(new BasicNameValuePair("q", query));
		}
		// limit is checked by parsing but sent as the original string. A limit of 20 sends
		// limit=20, while 0, -5, abc or a padded value such as " 20" send no limit at all.
		int limitInt = 0;
		try{
			limitInt = Integer.parseInt(limit);
		}catch(NumberFormatException nfe){
			
		}
		
		if(limitInt > 0){
			params.add(new BasicNameValuePair("limit", limit));
			
			// page is sent only together with a valid limit, and only when it parses to at least
			// 1. A limit of 20 with page 0 sends the limit alone.
			int pageInt = 0;
			try{
				pageInt = Integer.parseInt(page);
			}catch(NumberFormatException nfe){
				
			}
			if(pageInt > 0){
			params.add(new BasicNameValuePair("page", page));
			}
		}
		
		JSONObject json = queryServerPostJO(backendUrl, params);
		SiteSearchResult result = new SiteSearchResult();
		try {
			List<Location> locations = new ArrayList<Location>();
			JSONArray jArray = json.getJSONArray("sites");
			for (int i = 0; i < jArray.length(); ++i) {
				JSONObject jSite = jArray.getJSONObject(i);
				
				Location tempLoc = Location.newLocation(jSite);
				if (tempLoc != null)
					locations.add(tempLoc);
			}
			result.setLocations(locations);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// pages and total are read separately from the list. A missing one keeps whatever value
		// SiteSearchResult gave that field.
		try {
		       result.pages_m = json.getInt("pages");
		}
		catch (JSONException e) {
		       e.printStackTrace();
		}
		
		try {
		      result.total_m = json.getInt("total");
		}
		catch (JSONException e) {
		      e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * 
	 * @param locationId
	 * @return JsonReader positioned at the site value if found
	 * @throws NoNetworkConnectionException 
	 * @throws AuthenticationFailedException 
	 * @throws SocketTimeoutException 
	 */
	public JsonReader getSiteDetails(String authKey, String backendUrl, long locationId) 
			throws SocketTimeoutException, NoNetworkConnectionException, AuthenticationFailedException {
		
		// Builds a GET for getSiteNew by id, then scans the streamed reply for a site field.
		StringBuilder builder = new StringBuilder(backendUrl);
		builder.append("?action=getSiteNew");
		builder.append("&key=");
		builder.append(authKey);
		builder.append("&id=");
		builder.append(locationId);
		
		JsonReader jr = queryServerNew(builder.toString());
		
		String name = "";
		String error = "";
		boolean isNull = false;
		int status = -1;
		
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				name = jr.nextName();
				
				isNull = false;
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				// Walks the fields status-first as in getLocationsNew, so fields before status are
				// skipped.
				if (name.equals("status") && !isNull) {
					status = jr.nextInt();
					
					switch (status) {
						case ServerQueryHelper.AUTH_FAILED:
							error = "Authentication error.";
							
							if (jr.hasNext()) {
								isNull = false;
								if (jr.peek() == JsonToken.NULL) {
									isNull = true;
								}
								
								name = jr.nextName();
								if (name.equals("message") && !isNull) {
									error = jr.nextString();
								}
								else {
									jr.skipValue();
								}
							}
							throw new AuthenticationFailedException(error);
				
						case ServerQueryHelper.SUCCESS:
							while (jr.hasNext()) {
								
								isNull = false;
								if (jr.peek() == JsonToken.NULL) {
									isNull = true;
								}
								
								name = jr.nextName();
								// The reader is returned right after the site name, so the
								// caller's next read is the site value itself, and the enclosing
								// object is still open.
								if (name.equals("site") && !isNull) {
									return jr;
								}
								else {
									jr.skipValue();
								}
							}
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
			
		
		// The same reader comes back when no site was found or an IOException occurred, so the
		// return value alone does not show whether a site was found.
		return jr;
	}
	
	
	/**
	 * 
	 * @param locationId
	 * @return JsonReader positioned at the site value if found
	 * @throws NoNetworkConnectionException 
	 * @throws AuthenticationFailedException 
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */
	public JsonReader getSiteDetailsPost(String authKey, String backendUrl, long locationId) 
			throws IOException, NoNetworkConnectionException, AuthenticationFailedException, ServerErrorException {
		
		// POST version of getSiteDetails with the same parsing. A non-200 reply throws
		// ServerErrorException before any parsing.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getSiteNew"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("id", Long.toString(locationId, 10)));
		
		JsonReader jr = queryServerPostJR(backendUrl, params);
	
		String name = "";
		String error = "";
		boolean isNull = false;
		int status = -1;
		
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				name = jr.nextName();
				
				isNull = false;
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					status = jr.nextInt();
					
					switch (status) {
						case ServerQueryHelper.AUTH_FAILED:
							error = "Authentication error.";
							
							if (jr.hasNext()) {
								isNull = false;
								if (jr.peek() == JsonToken.NULL) {
									isNull = true;
								}
								
								name = jr.nextName();
								if (name.equals("message") && !isNull) {
									error = jr.nextString();
								}
								else {
									jr.skipValue();
								}
							}
							throw new AuthenticationFailedException(error);
				
						case ServerQueryHelper.SUCCESS:
							while (jr.hasNext()) {
								
								isNull = false;
								if (jr.peek() == JsonToken.NULL) {
									isNull = true;
								}
								
								name = jr.nextName();
								if (name.equals("site") && !isNull) {
									return jr;
								}
								else {
									jr.skipValue();
								}
							}
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return jr;
	}
	
	
	/**
	 * 
	 * @param query
	 * @return List of matching locations
	 * @throws UnsupportedEncodingException 
	 * @throws NoNetworkConnectionException 
	 * @throws SocketTimeoutException 
	 */
	public List<Location> searchLocations(String authKey, String backendUrl, String query) 
			throws SocketTimeoutException, NoNetworkConnectionException, UnsupportedEncodingException {
		
		// Full site search by GET with action getSitesNew. Unlike searchLocationNames, it sends no
		// mobile flag.
		StringBuilder builder = new StringBuilder(backendUrl);
		builder.append("?action=getSitesNew");
		builder.append("&key=");
		builder.append(authKey);
		builder.append("&q=");
		
		String encoded = URLEncoder.encode(query, "utf-8");
		builder.append(encoded.replace("+", "%20"));
		
		List<Location> locations = new ArrayList<Location>();
		
		JSONObject json = queryServer(builder.toString());
		
		try {
			JSONArray jArray = json.getJSONArray("sites");
			for (int i = 0; i < jArray.length(); ++i) {
				JSONObject jSite = jArray.getJSONObject(i);
				
				Location tempLoc = Location.newLocation(jSite);
				locations.add(tempLoc);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return locations;
	}
	
	
	/**
	 * 
	 * @param query
	 * @return List of matching locations
	 * @throws NoNetworkConnectionException 
	 * @throws IOException 
	 * @throws JSONException 
	 * @throws ServerErrorException 
	 */
	public List<Location> searchLocationsPost(String authKey, String backendUrl, String query) 
			throws NoNetworkConnectionException, ServerErrorException, JSONException, IOException {
		
		// Form POST version of searchLocations. Transport and non-200 failures throw, while a
		// missing sites array returns the locations read so far.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getSitesNew"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("q", query));
		
		List<Location> locations = new ArrayList<Location>();
		
		JSONObject json = queryServerPostJO(backendUrl, params);
		
		try {
			JSONArray jArray = json.getJSONArray("sites");
			for (int i = 0; i < jArray.length(); ++i) {
				JSONObject jSite = jArray.getJSONObject(i);
				
				Location tempLoc = Location.newLocation(jSite);
				locations.add(tempLoc);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return locations;
	}
	
	
	/**
	 * Sends a package status update command to the backend API using POST
	 * 
	 * @param authKey
	 * @param packageId
	 * @param newStatus
	 * @param reasonCode Cancellation reason, -1 if none
	 */
	public void updatePackageStatus(String authKey, String backendUrl, long packageId, String newStatus, int reasonCode) throws AuthenticationFailedException {
		// Posts a multipart form with action updatePackageNew; newStatus is passed through as
		// given.
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		try {
			entity.addPart("action", new StringBody("updatePackageNew", Charset.defaultCharset()));
			entity.addPart("key", new StringBody(authKey, Charset.defaultCharset()));
			entity.addPart("id", new StringBody(Long.toString(packageId, 10), Charset.defaultCharset()));
			
			// A reasonCode of -1 leaves the cancellationreason part out, so such an update sends
			// only id and data[status] besides action and key.
			if(reasonCode != -1){
				entity.addPart("cancellationreason", new StringBody(Integer.toString(reasonCode, 10), Charset.defaultCharset()));
			}
			
			entity.addPart("data[status]", new StringBody(newStatus, Charset.defaultCharset()));
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		httppost.setEntity(entity);
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String responseStr = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (responseStr != null) {
				builder.append(responseStr);
				responseStr = reader.readLine();
			}
			in.close();
			
			JSONObject json = new JSONObject(builder.toString());
			// The outcome is only logged. The caller gets no return value and learns of a failure
			// only through AuthenticationFailedException.
			switch (json.getInt("status")) {
			case SUCCESS:
				Log.e("MDO", "updatePackageNew: success");
				break;
			case ERROR:
				String errorMessage = json.getString("message");
				Log.e("MDO", errorMessage);
				break;
			case AUTH_FAILED:
				errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			}	
		} 
		catch (JSONException e) {
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends a job status update command to the backend API using POST
	 * 
	 * @param authKey
	 * @param jobId
	 * @param newStatus
	 */
	public void updateJobStatus(String authKey, String backendUrl, long jobId, String newStatus) throws AuthenticationFailedException {
		// Same multipart flow as updatePackageStatus, with action updateJobNew and only the status
		// field.
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		try {
			entity.addPart("action", new StringBody("updateJobNew", Charset.defaultCharset()));
			entity.addPart("key", new StringBody(authKey, Charset.defaultCharset()));
			entity.addPart("id", new StringBody(Long.toString(jobId, 10), Charset.defaultCharset()));
			entity.addPart("data[status]", new StringBody(newStatus, Charset.defaultCharset()));
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		httppost.setEntity(entity);
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String responseStr = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (responseStr != null) {
				builder.append(responseStr);
				responseStr = reader.readLine();
			}
			in.close();
			
			JSONObject json = new JSONObject(builder.toString());
			switch (json.getInt("status")) {
			case SUCCESS:
				Log.e("MDO", "updateJobNew: success");
				break;
			case ERROR:
				String errorMessage = json.getString("message");
				Log.e("MDO", errorMessage);
				break;
			case AUTH_FAILED:
				errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			}	
		} 
		catch (JSONException e) {
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the custom job and package status list as a stream. It returns the
	 * CustomStatusResponse read from the list field, or null when the reply has none or is not a
	 * success.
	 */
	public CustomStatusResponse getJobPackageStatusList(String authKey, String backendUrl) throws AuthenticationFailedException,
			NoNetworkConnectionException, ServerErrorException, IOException {
		JsonReader jr = null;
		CustomStatusResponse customStatusResponse = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getJobPackageStatusList"));
		params.add(new BasicNameValuePair("key", authKey));
		
		// The catch only prints the trace before rethrowing. Because the try can throw only
		// exceptions the method declares, Java's precise rethrow lets throw e compile even though
		// e is typed as Exception.
		try {
			jr = queryServerPostJR(backendUrl, params);
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		String name = "";
		String error = "";
		boolean isNull = false;
		int status = -1;
		
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				name = jr.nextName();
				
				isNull = false;
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					status = jr.nextInt();
					
					switch (status) {
					case AUTH_FAILED:
						error = "Authentication error.";
						
						if (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							name = jr.nextName();
							if (name.equals("message") && !isNull) {
								error = jr.nextString();
							}
							else {
								jr.skipValue();
							}
						}
						throw new AuthenticationFailedException(error);
			
					case SUCCESS:
						while (jr.hasNext()) {
							
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							name = jr.nextName();
							// Each object read replaces customStatusResponse, so when several are
							// read only the last one is kept.
							if (name.equals("list") && !isNull) {
								while (jr.hasNext()) {
									jr.beginObject();
									customStatusResponse = new CustomStatusResponse(jr);
									jr.endObject();
								}
							}
							else {
								jr.skipValue();
							}
						}
						return customStatusResponse;
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return customStatusResponse;
	}
	
	
	/**
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param lastSyncTimestamp
	 * @param haveIds
	 * @return List of locations
	 * @throws AuthenticationFailedException 
	 */
	public List<Location> getLocationsPost(String authKey, String backendUrl, long lastSyncTimestamp, String haveIds) 
			throws AuthenticationFailedException, NoNetworkConnectionException, ServerErrorException, IOException {
		
		// Unlike getLocationsNew, this sends useExtendedStatuses=yes and the have_ids field
		// unconditionally, and it returns an empty list rather than null when the reply is not a
		// success.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getLocations"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("useExtendedStatuses", "yes"));
		params.add(new BasicNameValuePair("modified_since", Long.toString(lastSyncTimestamp, 10)));
		params.add(new BasicNameValuePair("have_ids", haveIds));

		JsonReader jr = null;
		// Printed and rethrown as in getJobPackageStatusList.
		try {
			jr = queryServerPostJR(backendUrl, params);
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		String name = "";
		String error = "";
		boolean isNull = false;
		int status = -1;
		
		List<Location> locations = new ArrayList<Location>();
		
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				name = jr.nextName();
				
				isNull = false;
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					status = jr.nextInt();
					
					switch (status) {
						case ServerQueryHelper.AUTH_FAILED:
							error = "Authentication error.";
							
							if (jr.hasNext()) {
								isNull = false;
								if (jr.peek() == JsonToken.NULL) {
									isNull = true;
								}
								
								name = jr.nextName();
								if (name.equals("message") && !isNull) {
									error = jr.nextString();
								}
								else {
									jr.skipValue();
								}
							}
							throw new AuthenticationFailedException(error);
				
						case ServerQueryHelper.SUCCESS:
							while (jr.hasNext()) {
								
								isNull = false;
								if (jr.peek() == JsonToken.NULL) {
									isNull = true;
								}
								
								name = jr.nextName();
								if (name.equals("locations") && !isNull) {
									jr.beginArray();
									while (jr.hasNext()) {
										jr.beginObject();
										Location location = new Location(jr);
										locations.add(location);
										jr.endObject();
									}
									jr.endArray();
								}
								else {
									jr.skipValue();
								}
							}
							return locations;
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return locations;
	}
	
	
	/**
	 * Sends a task copy command to the backend API using POST
	 * 
	 * @param authKey
	 * @param taskId
	 */
	public void copyTaskPost(String authKey, String backendUrl, long taskId, boolean includeResponses, SQLiteDatabase writeableDb) 
			throws NoNetworkConnectionException, ServerErrorException, JSONException, IOException, AuthenticationFailedException {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "copyTask"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("taskId", Long.toString(taskId, 10)));
		
		// skip_response is the inverse of includeResponses: true sends 0 and false sends 1.
		if (includeResponses) {
			params.add(new BasicNameValuePair("skip_response", "0"));
		}
		else {
			params.add(new BasicNameValuePair("skip_response", "1"));
		}
		
		JSONObject json = queryServerPostJO(backendUrl, params);
		try {
			int status = json.getInt("status");
			switch (status) {
			case AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			case SUCCESS:
				// The reply's task object supplies the copy's new id and its parent job id.
				// updateCopiedTask receives these along with the original taskId, inside a
				// committed transaction.
				JSONObject task = (JSONObject) json.get("task");
				long newId = task.getLong("id");
				long itemId = task.getLong("job");
				new AuthenticationManager(appContext_m);
				
				writeableDb.beginTransaction();
				MdoDatabaseQueryHelper.updateCopiedTask(itemId, taskId, newId, writeableDb);
				writeableDb.setTransactionSuccessful();
				writeableDb.endTransaction();
				
				break;
			case ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				// ERROR is raised as ServerErrorException with code 500 even though the HTTP
				// status was 200, so that code does not come from the transport here.
				throw new ServerErrorException(errorMessage, 500);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Posts an updated item to the backend.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param item
	 */
	public void updateItemPost(String authKey, String backendUrl, Item item) throws AuthenticationFailedException {
		// Posts the item's name and order number in a multipart form with action updateJobNew.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);

		try {
			entity.addPart("action", new StringBody("updateJobNew", Charset.defaultCharset()));
			entity.addPart("key", new StringBody(authKey, Charset.defaultCharset()));
			
			// An item whose parent id is 0 has 1000000 subtracted from its id before sending, so a
			// local id of 1000042 is posted as 42. Items with a parent send getItemId unchanged.
			if (item.parentItemId_m == 0L) {
				entity.addPart("id", new StringBody(Long.toString(item.getItemId() - 1000000L, 10), Charset.defaultCharset()));
			}
			else {
				entity.addPart("id", new StringBody(Long.toString(item.getItemId(), 10), Charset.defaultCharset()));
			}
			
			entity.addPart("data[name]", new StringBody(item.getName(), Charset.defaultCharset()));
			entity.addPart("data[ordernum]", new StringBody(Integer.toString(item.orderNumber_m), Charset.defaultCharset()));
		}
		catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		httppost.setEntity(entity);
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String responseStr = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (responseStr != null) {
				builder.append(responseStr);
				responseStr = reader.readLine();
			}
			in.close();
			
			JSONObject json = new JSONObject(builder.toString());
			switch (json.getInt("status")) {
			case SUCCESS:
				Log.e("MDO", "updateItem: success");
				break;
			case ERROR:
				String errorMessage = json.getString("message");
				Log.e("MDO", errorMessage);
				break;
			case AUTH_FAILED:
				errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			}	
		} 
		catch (JSONException e) {
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Posts an updated task order number to the backend.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param task
	 * @throws AuthenticationFailedException
	 */
	public void updateTaskOrderNumPost(String authKey, String backendUrl, Task task) throws AuthenticationFailedException {
		// Sends only the task's order number, as data[ordernum], through the same updateTaskNew
		// action that updateTaskNewPost uses for answers.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);

		try {
			entity.addPart("action", new StringBody("updateTaskNew", Charset.defaultCharset()));
			entity.addPart("key", new StringBody(authKey, Charset.defaultCharset()));
			entity.addPart("id", new StringBody(Long.toString(task.taskId_m, 10), Charset.defaultCharset()));
			entity.addPart("data[ordernum]", new StringBody(Integer.toString(task.orderNum_m, 10), Charset.defaultCharset()));
		} 
		catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		httppost.setEntity(entity);
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String responseStr = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (responseStr != null) {
				builder.append(responseStr);
				responseStr = reader.readLine();
			}
			in.close();
			
			JSONObject json = new JSONObject(builder.toString());
			switch (json.getInt("status")) {
			case SUCCESS:
				Log.d("MDO", "updateTask: success");
				break;
			case ERROR:
				String errorMessage = json.getString("message");
				Log.e("MDO", errorMessage);
				break;
			case AUTH_FAILED:
				errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			}	
		} 
		catch (JSONException e) {
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Posts an updated task name to the backend.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param task
	 */
	public void updateTaskNamePost(String authKey, String backendUrl, Task task) throws AuthenticationFailedException {
		// Same as updateTaskOrderNumPost, but the only data field is data[name] from task.getName.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);

		try {
			entity.addPart("action", new StringBody("updateTaskNew", Charset.defaultCharset()));
			entity.addPart("key", new StringBody(authKey, Charset.defaultCharset()));
			entity.addPart("id", new StringBody(Long.toString(task.taskId_m, 10), Charset.defaultCharset()));
			entity.addPart("data[name]", new StringBody(task.getName(), Charset.defaultCharset()));
		} 
		catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		httppost.setEntity(entity);
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String responseStr = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (responseStr != null) {
				builder.append(responseStr);
				responseStr = reader.readLine();
			}
			in.close();
			
			JSONObject json = new JSONObject(builder.toString());
			switch (json.getInt("status")) {
			case SUCCESS:
				Log.d("MDO", "updateTask: success");
				break;
			case ERROR:
				String errorMessage = json.getString("message");
				Log.e("MDO", errorMessage);
				break;
			case AUTH_FAILED:
				errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			}	
		} 
		catch (JSONException e) {
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends a delete command to the backend for the task with given id
	 * 
	 * @param authKey
	 * @param taskId
	 */
	public boolean deleteTask(String authKey, String backendUrl, long taskId) throws AuthenticationFailedException {
		// Returns true only for a SUCCESS status. ERROR, unknown statuses and any JSON or I/O
		// failure return false, while AUTH_FAILED throws.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);

		try {
			entity.addPart("action", new StringBody("deleteTask", Charset.defaultCharset()));
			entity.addPart("key", new StringBody(authKey, Charset.defaultCharset()));
			entity.addPart("id", new StringBody(Long.toString(taskId, 10), Charset.defaultCharset()));
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		httppost.setEntity(entity);
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String responseStr = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (responseStr != null) {
				builder.append(responseStr);
				responseStr = reader.readLine();
			}
			in.close();
			
			JSONObject json = new JSONObject(builder.toString());
			switch (json.getInt("status")) {
			case SUCCESS:
				Log.d("MDO", "deleteTask: success");
				return true;
			case ERROR:
				String errorMessage = json.getString("message");
				Log.e("MDO", errorMessage);
				break;
			case AUTH_FAILED:
				errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			}	
		} 
		catch (JSONException e) {
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * Sends a delete command to the backend for the item with given id
	 * 
	 * @param authKey
	 * @param itemId
	 */
	public boolean deleteItem(String authKey, String backendUrl, long itemId) throws AuthenticationFailedException {
		// Same contract as deleteTask; the backend action for an item is deleteJob.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);

		try {
			entity.addPart("action", new StringBody("deleteJob", Charset.defaultCharset()));
			entity.addPart("key", new StringBody(authKey, Charset.defaultCharset()));
			entity.addPart("id", new StringBody(Long.toString(itemId, 10), Charset.defaultCharset()));
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		httppost.setEntity(entity);
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String responseStr = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (responseStr != null) {
				builder.append(responseStr);
				responseStr = reader.readLine();
			}
			in.close();
			
			JSONObject json = new JSONObject(builder.toString());
			switch (json.getInt("status")) {
			case SUCCESS:
				Log.d("MDO", "deleteItem: success");
				return true;
			case ERROR:
				String errorMessage = json.getString("message");
				Log.e("MDO", errorMessage);
				break;
			case AUTH_FAILED:
				errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			}	
		} 
		catch (JSONException e) {
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * Streams the list of cancellation reasons for a language. It returns the reasons read,
	 * possibly none, and throws on an auth failure.
	 */
	public List<CancellationReason> getCancellationReasons(String authKey, String backendUrl, String language) throws ServerErrorException, NoNetworkConnectionException, IOException, AuthenticationFailedException{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getCancellationReasons"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("language", language));
		
		JsonReader jr = queryServerPostJR(backendUrl, params);
		boolean isNull = false;
		
		List<CancellationReason> list = new ArrayList<CancellationReason>();
		
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				String name = jr.nextName();
				
				isNull = false;
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					int status = jr.nextInt();
					// ERROR and unknown statuses have no case, so parsing carries on and the empty
					// or partial list is returned.
					switch (status) {
					case AUTH_FAILED:
						// An auth failure without a following message field throws with an empty
						// message, not with a default text.
						String error = "";
						if (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							name = jr.nextName();
							if (name.equals("message") && !isNull) {
								error = jr.nextString();
							}
							else {
								jr.skipValue();
							}
						}
						throw new AuthenticationFailedException(error);
			
					case SUCCESS:
						while (jr.hasNext()) {
							
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							name = jr.nextName();
							if (name.equals("reasons") && !isNull) {
								jr.beginArray();
								while (jr.hasNext()) {
									jr.beginObject();
									CancellationReason cr = CancellationReason.parseCancellationReason(jr);
									list.add(cr);
									jr.endObject();
								}
								jr.endArray();
							}
							else {
								jr.skipValue();
							}
						}
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();
			
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException e) {
			
		}
		
		// A token-type mismatch raises IllegalStateException, which is swallowed without output,
		// so a reply of an unexpected shape returns whatever reasons were read before it.
		return list;
	}
	
	
	/**
	 * Gets all open tickets from the backend API.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @return List of open tickets
	 */
	public List<Ticket> getTickets(String authKey, String backendUrl) throws ServerErrorException, 
			NoNetworkConnectionException, IOException, AuthenticationFailedException {
		
		// openonly=1 is sent on every call.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getTickets"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("openonly", "1"));
		
		boolean isNull = false;
		String name = "";
		JsonReader jr = queryServerPostJR(backendUrl, params);
		List<Ticket> list = new ArrayList<Ticket>();
		
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				name = jr.nextName();
				
				isNull = false;
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					int status = jr.nextInt();
					switch (status) {
					case AUTH_FAILED:
						String error = "";
						if (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							name = jr.nextName();
							if (name.equals("message") && !isNull) {
								error = jr.nextString();
							}
							else {
								jr.skipValue();
							}
						}
						throw new AuthenticationFailedException(error);
			
					case SUCCESS:
						while (jr.hasNext()) {
							
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							name = jr.nextName();
							if (name.equals("tickets") && !isNull) {
								// tickets is an array of arrays and is flattened, so
								// [[t1,t2],[t3]] gives t1, t2 and t3 in that order.
								jr.beginArray();
								while (jr.hasNext()) {
									jr.beginArray();
									while (jr.hasNext()) {
										jr.beginObject();
										Ticket t = new Ticket(jr);
										list.add(t);
										jr.endObject();
									}
									jr.endArray();
								}
								jr.endArray();
							}
							else {
								jr.skipValue();
							}
						}
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();
			
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
		
		return list;
	}
	
	
	/**
	 * Fetches one ticket by id. The ticket field is an array and each element read replaces t, so
	 * the last element is returned, or null if none was read.
	 */
	public Ticket getTicket(String authKey, String backendUrl, long ticketId) throws AuthenticationFailedException, ServerErrorException, NoNetworkConnectionException, IOException {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getTicket"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("ticket_id", Long.toString(ticketId, 10)));
		
		boolean isNull = false;
		String name = "";
		JsonReader jr = queryServerPostJR(backendUrl, params);
		Ticket t = null;
		
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				name = jr.nextName();
				
				isNull = false;
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					int status = jr.nextInt();
					switch (status) {
					case AUTH_FAILED:
						String error = "";
						if (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							String messName = jr.nextName();
							if (messName.equals("message") && !isNull) {
								error = jr.nextString();
							}
							else {
								jr.skipValue();
							}
						}
						throw new AuthenticationFailedException(error);
			
					case SUCCESS:
						while (jr.hasNext()) {
							
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							String nextName = jr.nextName();
							if (nextName.equals("ticket") && !isNull) {
								jr.beginArray();
								while (jr.hasNext()) {
									jr.beginObject();
									t = new Ticket(jr);
									jr.endObject();
								}
								jr.endArray();
							}
							else {
								jr.skipValue();
							}
						}
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();

		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException ise) {
			
		}
		
		// An IllegalStateException from an unexpected token is swallowed, and whatever ticket had
		// been read is returned.
		return t;
	}
	
	
	/**
	 * Lists the tickets of one site, flattening the nested tickets arrays as getTickets does and
	 * dropping those whose deleted_m flag is set.
	 */
	public List<Ticket> getTicketsForSite(String authKey, String backendUrl, long arenaId) throws ServerErrorException, 
			NoNetworkConnectionException, IOException, AuthenticationFailedException {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getTickets"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("site_id", Long.toString(arenaId, 10)));
		
		boolean isNull = false;
		String name = "";
		JsonReader jr = queryServerPostJR(backendUrl, params);
		List<Ticket> list = new ArrayList<Ticket>();
		
		try {
			jr.beginObject();
			
			while (jr.hasNext()) {
				name = jr.nextName();
				
				isNull = false;
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					int status = jr.nextInt();
					switch (status) {
					case AUTH_FAILED:
						String error = "";
						if (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							String messName = jr.nextName();
							if (messName.equals("message") && !isNull) {
								error = jr.nextString();
							}
							else {
								jr.skipValue();
							}
						}
						throw new AuthenticationFailedException(error);
			
					case SUCCESS:
						while (jr.hasNext()) {
							
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							String nextName = jr.nextName();
							if (nextName.equals("tickets") && !isNull) {
								jr.beginArray();
								while (jr.hasNext()) {
									jr.beginArray();
									while (jr.hasNext()) {
										jr.beginObject();
										Ticket t = new Ticket(jr);
										if (t.deleted_m != true) {
											list.add(t);
										}
										jr.endObject();
									}
									jr.endArray();
								}
								jr.endArray();
							}
							else {
								jr.skipValue();
							}
						}
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();

		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException ise) {
			
		}
		
		return list;
	}
	
	
	/**
	 * Sends a ticket creation command to the backend API using POST.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param t
	 * @return Id of the created ticket, -1 on failure.
	 * @throws AuthenticationFailedException
	 */
	public long createTicket(String authKey, String backendUrl, Ticket t) throws AuthenticationFailedException, ServerErrorException, NoNetworkConnectionException, IOException {
		
		// Dates go through Utils.unixTimeToIso8601String and numbers are sent as decimal strings.
		// The description is nested as data[description], while the other fields are top-level.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "createTicket"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("name", t.getTitle()));
		params.add(new BasicNameValuePair("data[description]", t.getContent()));
		params.add(new BasicNameValuePair("ticket_site_id", Long.toString(t.arenaId_m, 10)));
		params.add(new BasicNameValuePair("deadline", Utils.unixTimeToIso8601String(t.deadline_m)));
		params.add(new BasicNameValuePair("worker", Long.toString(t.assignee_m, 10)));
		params.add(new BasicNameValuePair("priority", Integer.toString(t.priority_m, 10)));		
		params.add(new BasicNameValuePair("startdate", Utils.unixTimeToIso8601String(t.startTime_m)));		
		params.add(new BasicNameValuePair("startdateRequirement", Utils.unixTimeToIso8601String(t.startTimeRequirement_m)));
		
		JsonReader jr = queryServerPostJR(backendUrl, params);
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				boolean isNull = false;
				String id = "id";
				String errorMessage = "";
				
				String name = jr.nextName();
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					int status = jr.nextInt();
					switch (status) {
					case AUTH_FAILED:
						// Every remaining field is scanned for message here, so its position after
						// status does not matter, unlike the single-field check in the other
						// streaming methods.
						while (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
								
							name = jr.nextName();
							if (name.equals("message") && !isNull) {
								errorMessage = jr.nextString();
								continue;
							}
							jr.skipValue();
						}
						throw new AuthenticationFailedException(errorMessage);
						
					case SUCCESS:
						// remoteId stays 0 when a SUCCESS reply has no usable id field, so 0
						// rather than -1 is returned in that case. A later id field overwrites an
						// earlier one.
						long remoteId = 0L;
						while (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							name = jr.nextName();
							if (name.equals(id) && !isNull) {
								remoteId = jr.nextLong();
								continue;
							}
							jr.skipValue();
						}
						return remoteId;
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();

		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException ise) {
			// -1 is returned for a token-type mismatch, an I/O error, or a reply whose status is
			// missing or is neither success nor auth failure.
			return -1L;
		}
	
		return -1L;
	}
	
	
	/**
	 * Sends a complete command to the backend API
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param jobId
	 */
	public void finishJobPost(String authKey, String backendUrl, long jobId) throws AuthenticationFailedException {
		// Marks a job finished by posting updateJobNew with the fixed status value 4; the outcome
		// is only logged.
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		try {
			entity.addPart("action", new StringBody("updateJobNew", Charset.defaultCharset()));			
			entity.addPart("key", new StringBody(authKey, Charset.defaultCharset()));			
			entity.addPart("id", new StringBody(Long.toString(jobId, 10), Charset.defaultCharset()));
			entity.addPart("data[status]", new StringBody("4", Charset.defaultCharset()));				
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		httppost.setEntity(entity);
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String responseStr = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (responseStr != null) {
				builder.append(responseStr);
				responseStr = reader.readLine();
			}
			in.close();
			
			JSONObject json = new JSONObject(builder.toString());
			switch (json.getInt("status")) {
			case SUCCESS:
				Log.e("MDO", "updateJobNew: success");
				break;
			case ERROR:
				String errorMessage = json.getString("message");
				Log.e("MDO", errorMessage);
				break;
			case AUTH_FAILED:
				errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			}	
		} 
		catch (JSONException e) {
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends a ticket update command to the backend API using POST.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param t
	 * @throws AuthenticationFailedException
	 */
	public void updateTicketPost(String authKey, String backendUrl, Ticket t) throws AuthenticationFailedException {
		// Posts site, deadline and status under data[...] but priority as a top-level part. The
		// status number comes from Stateful.toInt and is logged before it is sent.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);

		try {
			entity.addPart("action", new StringBody("updateTicket", Charset.defaultCharset()));
			entity.addPart("key", new StringBody(authKey, Charset.defaultCharset()));
			entity.addPart("id", new StringBody(Long.toString(t.id_m, 10), Charset.defaultCharset()));
			entity.addPart("data[ticket_site_id]", new StringBody(Long.toString(t.arenaId_m, 10), Charset.defaultCharset()));
			entity.addPart("data[deadline]", new StringBody(Utils.unixTimeToIso8601String(t.deadline_m), Charset.defaultCharset()));
			
			String statusIntStr = Integer.toString(Stateful.toInt(t.state_m), 10);
			Log.d("updateTicket", "Setting status to: " + statusIntStr);
			entity.addPart("data[status]", new StringBody(statusIntStr, Charset.defaultCharset()));
			entity.addPart("priority", new StringBody(Integer.toString(t.priority_m, 10), Charset.defaultCharset()));
		} 
		catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		httppost.setEntity(entity);
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String responseStr = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (responseStr != null) {
				builder.append(responseStr);
				responseStr = reader.readLine();
			}
			in.close();
			
			JSONObject json = new JSONObject(builder.toString());
			switch (json.getInt("status")) {
			case SUCCESS:
				Log.d("MDO", "updateTask: success");
				break;
			case ERROR:
				String errorMessage = json.getString("message");
				Log.e("MDO", errorMessage);
				break;
			case AUTH_FAILED:
				errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			}	
		} 
		catch (JSONException e) {
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public List<String> getPrioritiesPost(String authKey, String backendUrl) throws AuthenticationFailedException {
		// Stays empty unless the reply is a success, so ERROR and any caught failure return an
		// empty list.
		List<String> list = new ArrayList<String>();
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		AbstractHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", "MDO Mobile/" + Utils.getVersionString(appContext_m));
		HttpPost httppost = new HttpPost(backendUrl);

		try {
			entity.addPart("action", new StringBody("getPriorities", Charset.defaultCharset()));
			entity.addPart("key", new StringBody(authKey, Charset.defaultCharset()));
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		httppost.setEntity(entity);
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String responseStr = reader.readLine();
			StringBuilder builder = new StringBuilder();
			while (responseStr != null) {
				builder.append(responseStr);
				responseStr = reader.readLine();
			}
			in.close();
			
			JSONObject json = new JSONObject(builder.toString());
			switch (json.getInt("status")) {
			case SUCCESS:
				// priorities is nested one level, and only its first inner array is read:
				// {"priorities":[["Low","High"]]} gives Low and High.
				JSONArray jPriorities = json.getJSONArray("priorities");
				jPriorities = jPriorities.getJSONArray(0);
				for (int i = 0, length = jPriorities.length(); i < length; ++i) {
					 list.add(jPriorities.getString(i));
				}
				break;
			case ERROR:
				String errorMessage = json.getString("message");
				Log.e("MDO", errorMessage);
				break;
			case AUTH_FAILED:
				errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
			}	
		} 
		catch (JSONException e) {
			e.printStackTrace();
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	
	public List<Quote> getPackageQuotes(String authKey, String backendUrl, long packageId) throws NoNetworkConnectionException, 
			ServerErrorException, JSONException, IOException, AuthenticationFailedException {
		
		// Reads the package by id and extracts its quote rows; the id is turned into a decimal
		// string by concatenation.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getPackage"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("id", packageId + ""));
		
		JSONObject json = queryServerPostJO(backendUrl, params);
		List<Quote> quotes = new ArrayList<Quote>();
		try {
			int status = json.getInt("status");
			switch (status) {
			case ServerQueryHelper.AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
				
			case ServerQueryHelper.SUCCESS:
				// Only the first element of the package array is used, and its data.quotes array
				// supplies the rows. Each quote is tagged with the requested packageId.
				JSONArray packageArray = json.getJSONArray("package");
				JSONObject packageElement = packageArray.getJSONObject(0);
				String packageLastModified = packageElement.getString("created");
				Log.d("last mod", "Package " + packageId + " created " + packageLastModified);
				JSONObject data = packageElement.getJSONObject("data");
				JSONArray quotesArr = data.getJSONArray("quotes");
				for (int i = 0; i < quotesArr.length(); ++i) {
					JSONObject temp = (JSONObject) quotesArr.get(i);
					Quote newQuote = new Quote(temp);
					newQuote.packageId_m = packageId;
					quotes.add(newQuote);
				}
				break;
				
			case ServerQueryHelper.ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				// ERROR throws ServerErrorException with code 0, a fixed value rather than an HTTP
				// status.
				throw new ServerErrorException(errorMessage, 0);
				
			// Unknown statuses and JSON shape errors give null, which callers must tell apart from
			// the empty list returned for a package with no quotes.
			default:
				quotes = null;
			}
		}
		
		catch (JSONException e) {
			quotes = null;
		}
		
		return quotes;
	}
	
	
	public void updateQuote(String authKey, String backendUrl, Quote q) throws NoNetworkConnectionException, 
			ServerErrorException, JSONException, IOException, AuthenticationFailedException {
		
		// Sends every editable field of the quote, with prices and amounts in Double.toString
		// form.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "updatePriceListRow"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("id", Long.toString(q.quoteId_m, 10)));
		params.add(new BasicNameValuePair("amount", Double.toString(q.amount_m)));
		params.add(new BasicNameValuePair("name", q.getName()));
		params.add(new BasicNameValuePair("description", q.getDescription()));
		params.add(new BasicNameValuePair("price", Double.toString(q.price_m)));
		// vat is cast to int and truncated, so 24.9 is sent as 24.
		params.add(new BasicNameValuePair("vat", Integer.toString((int) q.vat_m, 10)));
		params.add(new BasicNameValuePair("unit", q.getUnit()));
		// isNotTemplate_m true sends visibility 1 and false sends 0, the value that
		// getQuoteTemplates asks for.
		if (q.isNotTemplate_m == true) {
			params.add(new BasicNameValuePair("visibility", "1"));
		}
		else {
			params.add(new BasicNameValuePair("visibility", "0"));
		}
		
		JSONObject json = queryServerPostJO(backendUrl, params);
		try {
			int status = json.getInt("status");
			// SUCCESS needs no action, so only the failure statuses are handled.
			switch (status) {
			case ServerQueryHelper.AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
				
			case ServerQueryHelper.ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new ServerErrorException(errorMessage, 0);
				
			}
		}
		
		catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	public List<Quote> getQuoteTemplates(String authKey, String backendUrl) throws NoNetworkConnectionException, 
		 	ServerErrorException, JSONException, IOException, AuthenticationFailedException {
		
		// Asks for the rows with visibility 0, which createQuote and updateQuote send for quotes
		// whose isNotTemplate_m is false.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getPriceListRows"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("visibility", "0"));
		
		JSONObject json = queryServerPostJO(backendUrl, params);
		List<Quote> quotes = new ArrayList<Quote>();
		try {
			int status = json.getInt("status");
			switch (status) {
			case ServerQueryHelper.AUTH_FAILED:
				String errorMessage = "Authentication failed.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new AuthenticationFailedException(errorMessage);
				
			case ServerQueryHelper.SUCCESS:
				JSONArray quotesArr = json.getJSONArray("rows");
				for (int i = 0; i < quotesArr.length(); ++i) {
					JSONObject temp = (JSONObject) quotesArr.get(i);
					Quote newQuote = new Quote(temp);
					newQuote.packageId_m = Long.MIN_VALUE;  // Min value used for template
					quotes.add(newQuote);
				}
				return quotes;
				
			case ServerQueryHelper.ERROR:
				errorMessage = "Unspecified error.";
				try {
					errorMessage = json.getString("message");
				}
				catch (JSONException e) {}
				Log.e("MDO", errorMessage);
				throw new ServerErrorException(errorMessage, 0);
			
			default:
				// Unknown statuses and JSON shape errors return null, while an empty rows array
				// returns an empty list.
				return null;
			}
		}
		
		catch (JSONException e) {
			e.printStackTrace();
		}
		
	return null;	
	}
	
	
	/**
	 * Creates a new quote on the server.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param q
	 * @return Id of the created quote, -1 on failure.
	 * @throws AuthenticationFailedException
	 * @throws ServerErrorException
	 * @throws NoNetworkConnectionException
	 * @throws IOException
	 */
	public long createQuote(String authKey, String backendUrl, Quote q) throws AuthenticationFailedException, ServerErrorException, NoNetworkConnectionException, IOException {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "addPriceListRow"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("name", q.getName()));
		params.add(new BasicNameValuePair("description", q.getDescription()));
		params.add(new BasicNameValuePair("price", Double.toString(q.price_m)));
		params.add(new BasicNameValuePair("vat", Integer.toString((int) q.vat_m, 10)));
		params.add(new BasicNameValuePair("unit", q.getUnit()));
		// package_id is sent as a decimal string. If packageId_m holds the Long.MIN_VALUE that
		// getQuoteTemplates sets, that value is sent as it is.
		params.add(new BasicNameValuePair("package_id", q.packageId_m + ""));
		if (q.isNotTemplate_m == true) {
			params.add(new BasicNameValuePair("visibility", "1"));
		}
		else {
			params.add(new BasicNameValuePair("visibility", "0"));
		}
		
		JsonReader jr = queryServerPostJR(backendUrl, params);
		
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				boolean isNull = false;
				String id = "id";
				String errorMessage = "";
				
				String name = jr.nextName();
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					int status = jr.nextInt();
					switch (status) {
					case AUTH_FAILED:
						while (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
								
							name = jr.nextName();
							if (name.equals("message") && !isNull) {
								errorMessage = jr.nextString();
								continue;
							}
							jr.skipValue();
						}
						throw new AuthenticationFailedException(errorMessage);
						
					case SUCCESS:
						long remoteId = 0;
						while (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							name = jr.nextName();
							// The first id field ends the method at once, unlike createTicket,
							// which keeps reading. A SUCCESS reply without an id returns 0.
							if (name.equals(id) && !isNull) {
								remoteId = jr.nextLong();
								return remoteId;
							}
							jr.skipValue();
						}
						return remoteId;
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();

		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException ise) {
			return -1L;
		}
	
		return -1L;
	}
	
	
	/**
	 * Registers a push token with action addToken. AUTH_FAILED throws
	 * AuthenticationFailedException with a fixed text, and ERROR throws ServerErrorException with
	 * code 500 and the server's message.
	 */
	public boolean registerGcm(String backendUrl, String authKey, String token) throws ServerErrorException, 
			NoNetworkConnectionException, IOException, AuthenticationFailedException {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "addToken"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("token", token));
		
		JsonReader jr = queryServerPostJR(backendUrl, params);
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				String name = jr.nextName();
				
				boolean isNull = false;
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					int status = jr.nextInt();
					switch (status) {
					case AUTH_FAILED:
						throw new AuthenticationFailedException("Auth failed.");
			
					case ERROR:
						String error = "";
						// Every remaining field is scanned, so message is found wherever it sits
						// after status.
						while (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							name = jr.nextName();
							if (name.equals("message") && !isNull) {
								error = jr.nextString();
								continue;
							}
							jr.skipValue();
						}
						throw new ServerErrorException(error, 500);	
					
					case SUCCESS:
						return true;
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();
			return true;
			
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException ise) {
			return true;
		}
		
		return true;
	}
	
	
	public static boolean subscribeGcmTopics(String regId) {
		return true;
	}
	
	
	/**
	 * Fetches a single location by id. The location field is parsed by the Location(JsonReader)
	 * constructor and returned at once; null is returned when the reply holds none.
	 */
	public Location getLocation(String authKey, String backendUrl, long arenaId) throws AuthenticationFailedException, GenericErrorException,
			NoNetworkConnectionException, ServerErrorException, IOException {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getLocation"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("id", "" + arenaId));

		JsonReader jr = null;
		try {
			jr = queryServerPostJR(backendUrl, params);
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		String name = "";
		String error = "";
		boolean isNull = false;
		int status = -1;
		
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				name = jr.nextName();
				
				isNull = false;
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				}
				
				if (name.equals("status") && !isNull) {
					status = jr.nextInt();
					
					switch (status) {
						case ServerQueryHelper.AUTH_FAILED:
							error = "Authentication error.";
							
							if (jr.hasNext()) {
								isNull = false;
								if (jr.peek() == JsonToken.NULL) {
									isNull = true;
								}
								
								name = jr.nextName();
								if (name.equals("message") && !isNull) {
									error = jr.nextString();
								}
								else {
									jr.skipValue();
								}
							}
							throw new AuthenticationFailedException(error);
							
						// ERROR here throws GenericErrorException rather than
						// ServerErrorException, using the message from the field after status when
						// there is one.
						case ServerQueryHelper.ERROR:
							error = "Generic error.";
							
							if (jr.hasNext()) {
								isNull = false;
								if (jr.peek() == JsonToken.NULL) {
									isNull = true;
								}
								
								name = jr.nextName();
								if (name.equals("message") && !isNull) {
									error = jr.nextString();
								}
								else {
									jr.skipValue();
								}
							}
							throw new GenericErrorException(error);
			
						case ServerQueryHelper.SUCCESS:
							while (jr.hasNext()) {
								
								isNull = false;
								if (jr.peek() == JsonToken.NULL) {
									isNull = true;
								}
								
								name = jr.nextName();
								if (name.equals("location") && !isNull) {
									jr.beginObject();
									Location location = new Location(jr);
									jr.endObject();
									return location;
								}
								else {
									jr.skipValue();
								}
							}
					}
				}
				else {
					jr.skipValue();
				}
			}
			jr.endObject();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Gets a single package from the backend.
	 * 
	 * @param authKey
	 * @param backendUrl
	 * @param packageId
	 * @return The first package of the response, null if none.
	 * @throws NoNetworkConnectionException
	 * @throws ServerErrorException
	 * @throws JSONException
	 * @throws IOException
	 * @throws AuthenticationFailedException
	 */
	public Item getPackage(String authKey, String backendUrl, long packageId) throws NoNetworkConnectionException, 
			ServerErrorException, JSONException, IOException, AuthenticationFailedException {
		
		// Streams the package reply. Unlike most streaming methods, nothing is caught here, so
		// IOException and IllegalStateException reach the caller.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getPackage"));
		params.add(new BasicNameValuePair("key", authKey));
		params.add(new BasicNameValuePair("id", "" + packageId));
		
		JsonReader jr = queryServerPostJR(backendUrl, params);
		
		String name = "";
		String error = "";
		boolean isNull = false;
		int status = -1;
		
		jr.beginObject();
		while (jr.hasNext()) {
			name = jr.nextName();
			
			isNull = false;
			if (jr.peek() == JsonToken.NULL) {
				isNull = true;
			}
			
			if (name.equals("status") && !isNull) {
				status = jr.nextInt();
				
				switch (status) {
					case ServerQueryHelper.AUTH_FAILED:
						error = "Authentication error.";
						
						if (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							name = jr.nextName();
							if (name.equals("message") && !isNull) {
								error = jr.nextString();
							}
							else {
								jr.skipValue();
							}
						}
						throw new AuthenticationFailedException(error);
		
					case ServerQueryHelper.SUCCESS:
						while (jr.hasNext()) {
							
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							name = jr.nextName();
							if (name.equals("package") && !isNull) {
								jr.beginArray();
								// The Item constructor receives the reader inside the first
								// package element, and the rest of the array and the reply stay
								// unread. An empty package array is closed and the scan goes on,
								// ending in null.
								if (jr.hasNext()) {
									jr.beginObject();
									return new Item(jr);
								}
								jr.endArray();
							}
							else {
								jr.skipValue();
							}
						}
						// break leaves only the switch. The outer loop then finds no more fields,
						// closes the object and returns null.
						break;
						
					case ServerQueryHelper.ERROR:
						error = "Server returned unspecified error.";
						
						if (jr.hasNext()) {
							isNull = false;
							if (jr.peek() == JsonToken.NULL) {
								isNull = true;
							}
							
							name = jr.nextName();
							if (name.equals("message") && !isNull) {
								error = jr.nextString();
							}
							else {
								jr.skipValue();
							}
						}
						throw new ServerErrorException(error, 0);
				}
			}
			else {
				jr.skipValue();
			}
		}
		jr.endObject();
		
		return null;
	}
	
	/**
	 * Static nested, so it can be created and caught without a helper instance. It is thrown for
	 * an AUTH_FAILED status, carrying the server's message or a default text.
	 */
	public static class AuthenticationFailedException extends Exception {

		public AuthenticationFailedException(String detailMessage) {
			super(detailMessage);
		}

	}
	
	/**
	 * Static nested; getLocation throws it for an ERROR status.
	 */
	public static class GenericErrorException extends Exception {

		public GenericErrorException(String error) {
			super(error);
		}

	}
	
	
	/**
	 * Inner, non-static class, so creating one needs an enclosing ServerQueryHelper. requestReport
	 * supplies that implicitly, while code outside would write helper.new
	 * NotEnoughMeasurementsException(...).
	 */
	public class NotEnoughMeasurementsException extends Exception {

		private static final long serialVersionUID = 1208391493964868478L;

		public NotEnoughMeasurementsException(String detailMessage) {
			super(detailMessage);
		}

	}
	
	
	/**
	 * Inner class like NotEnoughMeasurementsException. It is thrown before a request when isOnline
	 * is false, and by the GET helpers for any failure during the request.
	 */
	public class NoNetworkConnectionException extends Exception {
		
		
		private static final long serialVersionUID = 3699312338952090903L;

		public NoNetworkConnectionException(String detailMessage) {
			super(detailMessage);
		}

	}
	
	
/**
 * Inner class carrying a numeric code. The code is the HTTP status when thrown by the transport
 * helpers and download methods, or the fixed value 0 or 500 that some callers set for an ERROR
 * status.
 */
public class ServerErrorException extends Exception {

		private static final long serialVersionUID = -5994077784856586707L;
		private final int errorCode_m;
		
		public ServerErrorException(String message, int errorCode) {
			super(message);
			errorCode_m = errorCode;
		}
		
		public int getErrorCode() {
			return errorCode_m;
		}
	}
}
