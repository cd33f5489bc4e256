/*
 * Stores per-worker sync timestamps in the "settings" shared preferences. It resolves attachment
 * files inside DCIM/MDO on external storage, wipes the settings and that folder, and persists the
 * priority list as one string. The timestamps are read once in the constructor, so an instance
 * does not see updates made through another instance. Timestamps are in seconds.
 */
package eu.valtavik.mdo.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CacheManager {
	private SharedPreferences settings_m;
	private AuthenticationManager auth_m;
	
	private Context context_m;
	
	private long syncTimestamp_m;
	private long previousSyncTimestamp_m;

	public CacheManager(Context context) {
		this.context_m = context;
		this.auth_m	= new AuthenticationManager(context_m);
		this.settings_m	= context_m.getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		// Both keys end with the worker id, so each worker has its own pair. The value is 0 when
		// nothing is stored.
		this.syncTimestamp_m = settings_m.getLong("rklgeglk_" + this.auth_m.getWorkerId(), 0);
		this.previousSyncTimestamp_m = settings_m.getLong("aehfadd_" + this.auth_m.getWorkerId(), 0);
	}
	
	public void updateSyncTimestamp() {
		SharedPreferences.Editor editor = settings_m.edit();
		
		// The current value must become the previous one before it is overwritten.
		this.previousSyncTimestamp_m = this.syncTimestamp_m;
		this.syncTimestamp_m = System.currentTimeMillis() / 1000;
		
		editor.putLong("rklgeglk_" + this.auth_m.getWorkerId(), this.syncTimestamp_m);
		editor.putLong("aehfadd_" + this.auth_m.getWorkerId(), this.previousSyncTimestamp_m);
		editor.commit();
	}
	
	public void updateSyncTimestamp(long timestamp) {		
		SharedPreferences.Editor editor = settings_m.edit();
		
		long current = System.currentTimeMillis() / 1000;
		// A future timestamp is clamped to now and the previous value is left unchanged. For
		// example, with now at 1000, an input of 1200 stores 1000, while an input of 900 moves the
		// old value to previous and stores 900.
		if (timestamp > current) {
			this.syncTimestamp_m = current;
		} else {
			this.previousSyncTimestamp_m = this.syncTimestamp_m;
			this.syncTimestamp_m = timestamp;
		}
		
		editor.putLong("rklgeglk_" + this.auth_m.getWorkerId(), this.syncTimestamp_m);
		editor.putLong("aehfadd_" + this.auth_m.getWorkerId(), previousSyncTimestamp_m);
		editor.commit();
	}

	public long getSyncTimestamp() {
		return syncTimestamp_m;
	}
	
	public long getPreviousSyncTimestamp() {
		return previousSyncTimestamp_m;
	}
	
	public File getFile(String fileName) {
		// Returns null when authentication is invalid, so callers must check for null.
		if (!auth_m.isAuthValid()) {
			return null;
		}
		
		File filesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File mdoDir = new File(filesDir.getAbsolutePath() + "/MDO/");
		if (!mdoDir.exists()) {
			mdoDir.mkdirs();
		}

		File file = new File(mdoDir.getAbsolutePath() + "/" + fileName);
		
		try {
			// The separator is appended so that a sibling such as "MDO2" does not pass the prefix
			// test. A name like "../x" resolves outside the folder and yields null, as does an
			// IOException.
			String basePath = mdoDir.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		
		return file;
	}
	
	public void clearData() {
		// Delete the shared preferences
		SharedPreferences.Editor spe = context_m.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		// Clearing wipes the whole settings file, including every worker's timestamps and the
		// saved priorities.
		spe.clear();
		spe.commit();
		
		// Delete locally stored files
	    deleteLocalFiles();
	}
	
	public void deleteLocalFiles() {
	    // The DCIM/MDO folder that getFile uses
	    File filesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MDO");
	    deleteRecursive(filesDir);
	}
	
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	    	}
	   	}
	
	    // Children are deleted first, because deleting a non-empty directory fails.
	    fileOrDirectory.delete();
	}
	
	public void savePriorities(List<String> priorities) {
		SharedPreferences settings = context_m.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String prioritiesStr = "";
		
		for (String priority : priorities) {
			// Each entry is followed by ";", so ["High", "Low"] becomes "High;Low;". On reading,
			// split drops the trailing empty piece and the list comes back with two entries.
			prioritiesStr += priority + ";";
		}	
		editor.putString("fgjvnioefpb", prioritiesStr);
		editor.commit();
	}
	
	public List<String> getPriorities() {
		SharedPreferences settings = context_m.getSharedPreferences("settings", Context.MODE_PRIVATE);
		String[] prioritiesArray;
		List<String> priorities = new ArrayList<String>();
		
		String prioritiesStr = settings.getString("fgjvnioefpb", "");
		
		// An empty stored string, whether nothing was saved or an empty list was saved, falls back
		// to the resource array.
		if (prioritiesStr.equals("")) {
			prioritiesArray = context_m.getResources().getStringArray(R.array.priorities);
		} else {
			prioritiesArray = prioritiesStr.split(";");
		}
		Collections.addAll(priorities, prioritiesArray);
	
		return priorities;
	}
}
