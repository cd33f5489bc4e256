package eu.valtavik.mdo.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;

import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.misc.Constants;
import eu.valtavik.mdo.network.ServerQueryHelper;
import eu.valtavik.mdo.network.ServerQueryHelper.AuthenticationFailedException;
import eu.valtavik.mdo.network.ServerQueryHelper.NoNetworkConnectionException;
import eu.valtavik.mdo.network.ServerQueryHelper.ServerErrorException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationManager {

	private int workerId;
	private String authKey;
	private Context context;
	/**
	 * Login time in epoch milliseconds, with 0 meaning no session; isAuthValid measures the
	 * eight-hour window from it.
	 */
	public volatile long authTimestamp_m;
	private String backendUrl;
	
	private String workerName;
	private String companyName;
	private int companyId;
	
	/**
	 * Eight hours in milliseconds: 1000 * 60 * 60 * 8 = 28,800,000, which fits in an int before
	 * widening.
	 */
	private final long AUTH_VALIDITY_PERIOD = 1000 * 60 * 60 * 8;
	
	public AuthenticationManager(Context context) {
		this.context = context;
		// Fields are filled from stored settings at construction, so a saved session carries over
		// to new instances.
		loadCredentials();
	}
	
	public String getBackendUrl() {
		return backendUrl;
	}
	
	public void setBackendUrl(String url) {
		this.backendUrl = url;
	}
	
	public String getCompanyName() {
		return companyName;
	}

	/**
	 * Only the parameters are written as given; backendUrl and companyName come from the fields,
	 * so they must be set first. The fields for key, worker and timestamp are not updated here.
	 */
	public void saveCredentials(String authKey, int workerId, String workerName, long authTimestamp, int companyId) {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		Editor e = settings.edit();
		
		String deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID); 
		// Values written here can only be read back with the same salt, package name and Android
		// ID, which loadCredentials uses.
		AESObfuscator o = new AESObfuscator(Constants.SALT, context.getPackageName(), deviceId);
		
		e.putString("kljhdfg", o.obfuscate(authTimestamp + ""));
		e.putString("erhitgo", o.obfuscate(authKey));
		e.putString("aksdjfbg", o.obfuscate(workerId + ""));
		e.putString("zklfgdnbd", o.obfuscate(workerName));
		e.putString("khdfkdcklml", o.obfuscate(backendUrl));
		e.putString("kakxdjcbl", o.obfuscate(companyName));
		e.putString("kakxdjcbx", o.obfuscate(companyId + ""));
		
		e.commit();
	}
	
	private void loadCredentials() {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		String deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID); 
		AESObfuscator o = new AESObfuscator(Constants.SALT, context.getPackageName(), deviceId);
		
		// The five session values are decoded together, so if any one is missing or fails to
		// decode or parse, all five fall back to empty or zero.
		try {
			String t = settings.getString("kljhdfg", "");
			String w = settings.getString("aksdjfbg", "");
			String k = settings.getString("erhitgo", "");
			String h = settings.getString("khdfkdcklml", "");
			String c = settings.getString("kakxdjcbx", "");
			authTimestamp_m = Long.parseLong(o.unobfuscate(t));
			workerId = Integer.parseInt(o.unobfuscate(w));
			authKey = o.unobfuscate(k);
			backendUrl = o.unobfuscate(h);
			companyId = Integer.parseInt(o.unobfuscate(c));
		} catch(Exception e) {
			authTimestamp_m = 0;
			workerId = 0;
			authKey = "";
			backendUrl = "";
			companyId = 0;
		}
		// Names are decoded in a separate block, so names saved alone after a failed login are
		// still loaded when the session values are not.
		try {
			String z = settings.getString("zklfgdnbd", "");
			String c = settings.getString("kakxdjcbl", "");
			workerName = o.unobfuscate(z);
			companyName = o.unobfuscate(c);
		} catch(Exception e) {
			workerName = "";
			companyName = "";
		}
	}
	
	/**
	 * Appends saltword after challenge and returns the lowercase hex MD5 of the combined bytes.
	 */
	public String md5(byte[] challenge, byte[] saltword) {
		byte[] combined = new byte[challenge.length + saltword.length];
		System.arraycopy(challenge, 0, combined, 0, challenge.length);
		System.arraycopy(saltword, 0, combined, challenge.length, saltword.length);
		return md5(combined);
	}
	
	public String md5(byte[] x) {
		try {
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(x);
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        // Masking with 0xFF turns each signed byte into 0 to 255. A value below 16 gives one
	        // hex digit, so a zero is prepended; for example, byte 0x0A becomes "0a", giving 32
	        // characters for the 16-byte digest.
	        for (int i=0; i<messageDigest.length; i++) {
	        	String hexTemp = Integer.toHexString(0xFF & messageDigest[i]);
	        	if(hexTemp.length() == 1)
	        		hexString.append('0');
	        	hexString.append(hexTemp);
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Reached only when MD5 is unavailable, in which case callers receive an empty string.
	    return "";
	}
	
	/**
	 * Asks the backend for the user's login challenge and salt. Returns {challenge, salt}, or null
	 * when the account is flagged imported or either field is absent from the reply.
	 */
	private String[] getPreAuthChallenge(String username) throws NoNetworkConnectionException, ServerErrorException, JSONException, IOException {
		String[] result = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("action", "preauth"));
		params.add(new BasicNameValuePair("user", username));
		
		ServerQueryHelper server = new ServerQueryHelper(context);
		JSONObject jo = server.queryServerPostJO(backendUrl, params);
		try {
			String chal = jo.getString("challenge");
			String salt2 = jo.getString("salt");
			// A missing imported field throws and is ignored, so the account is treated as not
			// imported.
			try {
				// Imported accounts get no challenge; the plain password is sent instead
				if(jo.getInt("imported") == 1)
					return result;
			} catch (JSONException e) {}
			result = new String[2];
			result[0] = chal;
			result[1] = salt2;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean authenticate(String username, String password, String company) throws NoNetworkConnectionException, ServerErrorException, JSONException, IOException {
		// companyName and backendUrl are set before any request, so both requests and the later
		// saveCredentials use the chosen company.
		companyName = company.trim();
		backendUrl = getCompanyUrl(company);
		String finalPass;
		String[] preAuthChallenge = getPreAuthChallenge(username);
		if(preAuthChallenge == null)
			finalPass = password;
		else {
			String chal = preAuthChallenge[0];
			String salt2 = preAuthChallenge[1];
			// First the hex MD5 of salt followed by password is computed; for example, salt "s"
			// and password "p" hash the string "sp". hashChallenge then hashes the decoded
			// challenge bytes followed by the bytes of that hex string.
			String passHash = this.md5((salt2+password).getBytes());
			finalPass = hashChallenge(chal, passHash);
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("action", "auth"));
		params.add(new BasicNameValuePair("user", username));
		params.add(new BasicNameValuePair("pass", finalPass));
		params.add(new BasicNameValuePair("device", getDeviceId()));
		
		ServerQueryHelper server = new ServerQueryHelper(context);
		JSONObject jo = server.queryServerPostJO(backendUrl, params);
		if(jo != null) {
			try {
				// A null reply, a status outside the three cases, or a malformed field all fall
				// through to return false.
				switch (jo.getInt("status")) {
				case ServerQueryHelper.AUTH_FAILED:
					Log.d("MDO", "Login failed. Check username & password.");
					SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
					Editor e = settings.edit();
					String deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID); 
					AESObfuscator o = new AESObfuscator(Constants.SALT, context.getPackageName(), deviceId);
					// On a rejected login, only the user and company names are saved; the stored
					// session values are left as they were.
					e.putString("zklfgdnbd", o.obfuscate(username));
					e.putString("kakxdjcbl", o.obfuscate(companyName));
					e.commit();
					return false;
				case ServerQueryHelper.SUCCESS:
					// The timestamp is taken from the device clock at success, which starts the
					// eight-hour validity window.
					authTimestamp_m = System.currentTimeMillis();
					authKey = jo.getString("key");
					workerId = jo.getInt("worker_id");
					companyId = jo.getInt("company");
					workerName = username;
					saveCredentials(authKey, workerId, workerName, authTimestamp_m, companyId);
					return true;
				case ServerQueryHelper.ERROR:
					String failMsg = jo.getString("message");
					Log.d("MDO", "Login failed: " + failMsg);
					return false;					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private String getDeviceId() {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}

	public String hashChallenge(String chal, String passHash) {
		// The challenge arrives Base64-encoded, and surrounding whitespace is trimmed before
		// decoding.
		byte[] challenge = Base64.decode(chal.trim(), Base64.DEFAULT);
		byte[] saltword = passHash.getBytes();
		return md5(challenge, saltword);
	}

	/**
	 * A login at time T stays valid until T + 28,800,000 ms. A zero timestamp makes the difference
	 * larger than the period, so the session is invalid.
	 */
	public synchronized boolean isAuthValid() {
		long currentTime = System.currentTimeMillis();
		return (currentTime - authTimestamp_m) < AUTH_VALIDITY_PERIOD;
	}

	public String getAuthKey() {
		return authKey;
	}
	
	public int getWorkerId() {
		return workerId;
	}
	
	public void logout() throws AuthenticationException {
		// Leave the currently entered location, if any, while the session is still open
		if(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("adfflkvn", -1) != -1) {
			EnterLocationTask leave = new EnterLocationTask(null, null);
			// onPreExecute is called by hand because doInBackground reads prefs, and only
			// onPreExecute sets it.
			leave.onPreExecute();
			leave.doInBackground();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("action", "logout"));
		params.add(new BasicNameValuePair("key", authKey));
		
		ServerQueryHelper server = new ServerQueryHelper(context);
		// Network and parse failures are only logged, so local data is still cleared. An
		// auth-failed status throws before the reset below, which leaves stored credentials in
		// place.
		try {
			JSONObject jo = server.queryServerPostJO(
					backendUrl, params);
			if(jo != null) {
				switch (jo.getInt("status")) {
				case ServerQueryHelper.AUTH_FAILED:
					throw new AuthenticationException("Authentication failed. Check username and password");
				case ServerQueryHelper.SUCCESS:
					break;
				}
			}
		} catch (NoNetworkConnectionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ServerErrorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		authTimestamp_m = 0;
		authKey = "";
		// Logout marks ids with -1, whereas a failed load in loadCredentials leaves them at 0.
		workerId = -1;
		workerName = "";
		companyId = -1;
		saveCredentials(authKey, workerId, workerName, authTimestamp_m, companyId);
	}

	/**
	 * Performs the same local reset as logout, without leaving a location or contacting the
	 * server.
	 */
	public void softLogout() {
		authTimestamp_m = 0;
		authKey = "";
		workerId = -1;
		workerName = "";
		companyId = -1;
		saveCredentials(authKey, workerId, workerName, authTimestamp_m, companyId);
	}

	/**
	 * Clears only the key and timestamp, so isAuthValid turns false while worker and company
	 * values stay stored.
	 */
	public void invalidateSession() {
		authTimestamp_m = 0;
		authKey = "";
		saveCredentials(authKey, workerId, workerName, authTimestamp_m, companyId);
	}
	
	/**
	 * Writes an empty key and a zero timestamp to storage only. The fields are unchanged, so this
	 * instance keeps its session until credentials are loaded again.
	 */
	public void expireSession() {
		saveCredentials("", workerId, workerName, 0, companyId);		
	}
	
	public class AuthenticationException extends Exception {
		private static final long serialVersionUID = -8842947475892928329L;

		public AuthenticationException(String msg) {
			super(msg);
		}
	}

	public String getWorkerName() {
		// A null name is returned as an empty string.
		return workerName != null ? workerName : "";
	}

	public void enterLocation(Location location, Handler callbackHandler) {
		// Runs asynchronously, and the result codes below reach the handler when the task
		// finishes.
		new EnterLocationTask(location, callbackHandler).execute();
	}

    public class EnterLocationTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Result codes delivered under the "result" key of the message bundle.
		 */
		public static final int LOGIN_OK = 0;
		public static final int ERROR_OFFLINE = 2;
		public static final int ERROR_TIMEOUT = 3;
		public static final int ERROR_AUTH_FAILED = 4;
    	public static final int LOGOUT_OK = 1;
		public static final int ERROR_ALREADY_LOGGED_IN = 5;
		public static final int ERROR_UNKNOWN_REASON = 6;

		Location location;
		SharedPreferences prefs;
		Handler callbackHandler;

    	public EnterLocationTask(Location location, Handler callbackHandler) {
    		this.location = location;
    		this.callbackHandler = callbackHandler;
    	}

    	@Override
		protected void onPreExecute() {
    		this.prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    	}

    	// Enters the given location if none is entered yet, otherwise leaves the entered one
    	@Override
		protected Integer doInBackground(Void... params) {
	    	// A stored id of -1 means no location is entered.
	    	long enteredLocationId = this.prefs.getLong("adfflkvn", -1);
    		ServerQueryHelper server = new ServerQueryHelper(context);
			// With nothing entered, the task enters the given location. With an id stored, a null
			// location or the same location leaves it, while a different location returns
			// ERROR_ALREADY_LOGGED_IN.
			if(enteredLocationId == -1 || location == null || enteredLocationId == location.arenaId_m) {
    			SharedPreferences.Editor editor;
    			boolean success = false;
	    		if(enteredLocationId == -1) {
					try {
		    			success = server.enterLocationPost(
		    					getAuthKey(), 
		    					getBackendUrl(), 
		    					location.arenaId_m, 
		    					System.currentTimeMillis(), 
		    					0, 
		    					0, 
		    					false);
		    			// The id is stored only after the server confirms, so a failed attempt
		    			// leaves the state unchanged.
		    			if(success) {
		    				editor = prefs.edit();
		    				editor.putLong("adfflkvn", location.arenaId_m);
		    				editor.commit();
		    				return LOGIN_OK;
		    			}
					} catch (NoNetworkConnectionException e) {
						e.printStackTrace();
						return ERROR_OFFLINE;
					} catch (AuthenticationFailedException e) {
						e.printStackTrace();
						return ERROR_AUTH_FAILED;
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						return ERROR_TIMEOUT;
					} catch (ServerErrorException e) {
						// Server, parse and I/O errors, as well as an unsuccessful reply, fall
						// through to ERROR_UNKNOWN_REASON.
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}					
	    		} else {
					try {
						success = server.leaveLocationPost(
								getAuthKey(), 
								getBackendUrl(), 
								enteredLocationId,
								System.currentTimeMillis(),
								0,
								0);
						// The stored id is cleared only after a confirmed leave, so failures keep
						// the location marked as entered.
						if(success) {
							editor = prefs.edit();
		    				editor.putLong("adfflkvn", -1);
		    				editor.commit();
		    				return LOGOUT_OK;
						}
					} catch (NoNetworkConnectionException e) {
						e.printStackTrace();
						return ERROR_OFFLINE;
					} catch (AuthenticationFailedException e) {
						e.printStackTrace();
						return ERROR_AUTH_FAILED;
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						return ERROR_TIMEOUT;
					} catch (ServerErrorException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
    			return ERROR_UNKNOWN_REASON;
    		} else {
    			return ERROR_ALREADY_LOGGED_IN;
    		}

    	}

		@Override
		protected void onPostExecute(Integer result) {
			Message msg;
			if(this.callbackHandler != null) {
				msg = this.callbackHandler.obtainMessage();
				Bundle messageBundle = new Bundle();
				messageBundle.putInt("result", result.intValue());
				msg.setData(messageBundle);
				// onPostExecute runs on the main thread, and dispatchMessage handles the message
				// immediately rather than queueing it.
				this.callbackHandler.dispatchMessage(msg);
			}
		}

    }

	/**
	 * Compares the trimmed company name case-insensitively against three names; anything else,
	 * including null, gets the default URL. For example, " dnatest " selects the test URL.
	 */
	public static String getCompanyUrl(String company) {
		String defaultUrl = "https://service.vendor.example/hub/";
		if(company != null && company.trim().equalsIgnoreCase("DNA")) {
			defaultUrl = "https://prod.client.example/hub/index.php";
		} else if(company != null && company.trim().equalsIgnoreCase("dnatest")) {
			defaultUrl = "https://test.client.example/hub/index.php";
		} else if(company != null && company.trim().equalsIgnoreCase("dev")) {
			defaultUrl = "https://dev.vendor.example/hub/index.php";
		}
		return defaultUrl;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

}
