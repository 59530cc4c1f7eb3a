/*
 * Application-wide object that owns the lazily created Model and the Volley request queue, and
 * serves as the model's IModelConsumer. The model hands each request to executeNetworkTask, which
 * checks connectivity first. It then posts the DataToSend entries as form parameters and turns the
 * reply, a non-JSON body or a transport error into a Message for the caller's callback. login,
 * logout and registerGCM wrap model calls: a successful login triggers GCM registration, and
 * logout drops both model and queue. Credentials, the GCM token and JSON backups are kept as
 * strings in one private SharedPreferences file.
 */
package de.valritec.deptsomat.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import de.valritec.deptsomat.application.DataToSend;
import de.valritec.deptsomat.application.DeptsomatException;
import de.valritec.deptsomat.application.IModelConsumer;
import de.valritec.deptsomat.application.INetworkCallback;
import de.valritec.deptsomat.application.Message;
import de.valritec.deptsomat.application.Model;
import de.valritec.deptsomat.application.PhpConnect;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Controller extends Application implements IModelConsumer {

	private static final String STORED_PREFS = "SchuldomatPrefs";
	static final String STORED_LAST_VERSION_CHECK_DATE = "SchuldomatPrefsLastVersionCheckDate";
	static final String STORED_LAST_VERSION_NUMBER = "SchuldomatPrefsLastVersionNumber";
	private static final String STORED_DATA_BACKUP = "SchuldomatPrefsDataBackup";
	private static final String STORED_DATA_BACKUP_TIMESTAMP = "SchuldomatPrefsDataBackupTimestamp";
	private static final String STORED_USER_LOGGED_BACKUP = "SchuldomatPrefsUserLoggedBackup";
	/**
	 * Written at registration and read by login: the username and the digest of the password,
	 * never the plain password.
	 */
	static final String STORED_USERNAME = "SchuldomatPrefsLoginUsername";
	static final String STORED_PW = "SchuldomatPrefsLoginPassword";
	private static final String STORED_REG_ID = "SchuldomatPrefsControllerRegId";

	// Sender ID ist die Projekt-Nummer der Google Cloud Console
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Created on first use by getRequestQueue and set back to null by logout.
	 */
	private RequestQueue queue;
	/**
	 * Created on first use by getModel; logout sets it to null so the next account starts with a
	 * new Model.
	 */
	private Model model;
	private boolean loggedInDialog;

	public Model getModel() {
		if(model == null) {
			model = new Model(this);
		}
		return model;
	}

	void setLoggedInDialog(boolean loggedInDialog) {
		this.loggedInDialog = loggedInDialog;
	}

	public boolean isLoggedInDialog() {
		return this.loggedInDialog;
	}

	/**
	 * Gives 0 when the package lookup fails; isNewVersion treats 0 as unknown.
	 */
	int getCurrentVersionCode() {
		int version = 0;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {}

		return version;
	}

	String getCurrentVersionName() {
		String versionName = null;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {}

		return versionName;
	}

	/**
	 * A message that is not a success is returned unchanged; otherwise its object must hold the
	 * server's version code as a string.
	 */
	Message isNewVersion(Message msg) {
		if(msg.isSuccess()) {
			int versionNr = getCurrentVersionCode();
			try {
				// A current code of 0 means unknown and never reports a newer version; a
				// non-numeric server value gives errorVersionCompare. Example: server "12",
				// installed 10 gives infoNewVersionAvailable carrying "12".
				if(Integer.parseInt((String) msg.getObject()) > versionNr && versionNr != 0) {
					return new Message(Message.typeSuccess, Message.infoNewVersionAvailable, msg.getObject());
				} else {
					return new Message(Message.typeSuccess, Message.infoNoNewVersion);
				}
			} catch(Exception e) {
				return new Message(Message.typeError, Message.errorVersionCompare);
			}
		}
		return msg;
	}

	/**
	 * No network or unavailable network gives warningConnOff; a network present but not connected
	 * gives errorNoConn.
	 */
	private void checkInetConnection() throws DeptsomatException {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isAvailable()) {
			throw new DeptsomatException(Message.typeWarning, Message.warningConnOff);
		}
		if (!netInfo.isConnected()) {
			throw new DeptsomatException(Message.errorNoConn);
		}
	}

	@Override
	public void executeNetworkTask(final DataToSend dataToSend, final INetworkCallback nCb) {
		// A connectivity failure is not thrown to the caller. It reaches the same callback, and it
		// does so before this method returns.
		try {
			checkInetConnection();

			// Start the request
			// The system property deptsmanager.url points the app at another service, e.g. the
			// stand-in on this machine.
			StringRequest jsObjRequest = new StringRequest(Request.Method.POST, System.getProperty("deptsmanager.url", PhpConnect.DeptsManagerUrl),

					new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						nCb.onTaskReceived(new Message(new JSONObject(response)));
					} catch (JSONException e) {
						// A body that is not JSON is passed on as raw text with errorUnknown, the
						// same number as transport errors.
						nCb.onTaskReceived(new Message(Message.typeError, response, Message.errorUnknown));
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					nCb.onTaskReceived(new Message(Message.typeError, error.getMessage(), Message.errorUnknown));
				}
			}) 

			{
				@Override
				protected Map<String, String> getParams() {
					// The DataToSend object itself serves as the POST parameter map, and Volley
					// form-encodes it into the request body.
					return dataToSend;
				}
			};

			// 9 s timeout, no retries
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(  
					9000,   
					0,  
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			// Add the request to the RequestQueue.
			getRequestQueue().add(jsObjRequest);
		} catch (DeptsomatException e) {
			// Carries either warningConnOff or errorNoConn, as decided by checkInetConnection.
			nCb.onTaskReceived(e.getDeptsomatMessage());
		}
	}

	/**
	 * The filter accepts every request, so all queued and running requests are cancelled. Volley
	 * does not deliver replies for cancelled requests, so their callbacks never run.
	 */
	void cancelActiveNetworkTasks() {
		getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	/**
	 * A missing key yields "". For that reason the backup readers below throw JSONException when
	 * nothing is stored, since new JSONObject("") fails.
	 */
	public String getStoredPrefs(String storedPrefsComponent) {
		SharedPreferences settings;

		settings = getSharedPreferences(Controller.STORED_PREFS, MODE_PRIVATE);
		return settings.getString(storedPrefsComponent, "");
	}

	/**
	 * Storing null removes the key, so a later getStoredPrefs for it returns "". The apply call
	 * updates memory at once and writes to disk in the background.
	 */
	void setStoredPrefs(String componentName, String componentValue) {
		SharedPreferences settings = getSharedPreferences(Controller.STORED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(componentName, componentValue);
		editor.apply();
	}

	/**
	 * All entries go through one editor and a single apply, so they change together.
	 */
	void setStoredPrefs(HashMap<String, String> dataToStore) {
		SharedPreferences settings = getSharedPreferences(Controller.STORED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		for(String key : dataToStore.keySet()) {
			editor.putString(key, dataToStore.get(key));
		}
		editor.apply();

	}

	/**
	 * Returns the model's own login result. The caller's callback is optional, while a successful
	 * login always first triggers a non-forced GCM registration.
	 */
	public boolean login(boolean autoLogin, final INetworkCallback nCb) throws DeptsomatException {
		return this.getModel().login(autoLogin, getCurrentVersionCode(), this.getStoredPrefs(Controller.STORED_USERNAME), this.getStoredPrefs(Controller.STORED_PW), new INetworkCallback() {

			@Override
			public void onTaskReceived(Message msg) {
				if(msg.isSuccess()) {
					registerGCM(false);
				}
				if(nCb != null) {
					nCb.onTaskReceived(msg);
				}
			}
		});
	}

	/**
	 * Register to Google Cloud Messaging. Is needed for receiving push messages from backend.
	 */
	public void registerGCM(boolean reregister) {
		try {
			final String regId = getStoredPrefs(STORED_REG_ID);
			// A new token is requested when reregistration is forced, when no token is stored, or
			// when the stored token differs from the one recorded on the logged-in user. Any
			// exception here lands in the catch below, which clears the stored token so the next
			// call requests one again.
			if(reregister || TextUtils.isEmpty(regId) || !getModel().getUserLogged().getGcmRegId().equals(regId)) {
				final int err = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
				if (err!= ConnectionResult.SUCCESS) {
					// Without Play services a forced call stays silent, while other calls show the
					// system's error notification.
					if(!reregister) {
						GoogleApiAvailability.getInstance().showErrorNotification(this, err);
					}
				} else {

					// The token request blocks on network I/O, so it runs on a background thread,
					// and its result is handled back on the main thread in onPostExecute.
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							String msg = null;
							try {

								InstanceID instanceID = InstanceID.getInstance(Controller.this);
								msg = instanceID.getToken(Controller.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

							} catch (IOException ex) {
							}
							return msg;
						}

						@Override
						protected void onPostExecute(final String regId) {
							// A failed token request stores null here, since doInBackground
							// returns null after an IOException; null is not sent to the backend.
							Controller.this.setStoredPrefs(STORED_REG_ID, regId);
							// Sent to the backend only when the new token differs from the one the
							// logged-in user already has, which avoids a redundant request.
							if(regId != null && !Controller.this.getModel().getUserLogged().getGcmRegId().equals(regId)) {
								Controller.this.getModel().registerGCM(regId);
							}
						}

					}.execute();
				}
			}
		} catch (Exception e) {
			// Removes the stored token, which makes TextUtils.isEmpty true on the next call and
			// forces a new request.
			this.setStoredPrefs(STORED_REG_ID, null);

		}
	}

	/**
	 * The cleanup below runs only after the model reports back. realLogout decides whether the
	 * token and password are removed, but model and queue are dropped in every case.
	 */
	public void logout(boolean realLogout, final INetworkCallback nCb) {
		this.getModel().logout(realLogout, new INetworkCallback() {
			@Override
			public void onTaskReceived(Message msg) {

				// Reset pw and GCM token only if it's a real logout
				if(msg.isSuccess() && realLogout) {
					// Delete GCM token
					try {
						InstanceID instanceID = InstanceID.getInstance(Controller.this);
						instanceID.deleteToken(SENDER_ID,GoogleCloudMessaging.INSTANCE_ID_SCOPE);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Only the password digest is removed; the username stays, so automatic login
					// then has no password to send.
					Controller.this.setStoredPrefs(Controller.STORED_PW, null);
				}

				// Clean up for logins with another account
				Controller.this.model = null;
				// Stopping and dropping the queue makes the next request build a new one with a new
				// cookie manager, so session cookies are not reused.
				if(Controller.this.queue != null) Controller.this.queue.stop();
				// The next getRequestQueue call then builds a new queue and installs a new cookie
				// manager.
				Controller.this.queue = null;

				if(nCb != null) {
					nCb.onTaskReceived(msg);
				}
			}

		});
	}

	@Override
	public void storeUserLoggedBackup(JSONObject data) {
		if(data != null) {
			this.setStoredPrefs(Controller.STORED_USER_LOGGED_BACKUP, data.toString());
		} else {
			// Passing null removes the backup key, so a later retrieveUserLoggedBackup throws
			// JSONException.
			this.setStoredPrefs(Controller.STORED_USER_LOGGED_BACKUP, null);
		}
	}

	@Override
	public JSONObject retrieveUserLoggedBackup() throws JSONException {
		return new JSONObject(this.getStoredPrefs(Controller.STORED_USER_LOGGED_BACKUP));
	}

	@Override
	public void storeUGDBackup(JSONObject data, String ts) {
		HashMap<String, String> dataToStore = new HashMap<>();
		// Backup and timestamp are written or removed together in one apply, so a timestamp never
		// outlives its data.
		if(data != null) {
			dataToStore.put(Controller.STORED_DATA_BACKUP, data.toString());
			dataToStore.put(Controller.STORED_DATA_BACKUP_TIMESTAMP, ts);
		} else {
			dataToStore.put(Controller.STORED_DATA_BACKUP, null);
			dataToStore.put(Controller.STORED_DATA_BACKUP_TIMESTAMP, null);
		}
		this.setStoredPrefs(dataToStore);
	}

	@Override
	public JSONObject retrieveUGDBackup() throws JSONException {
		return new JSONObject(this.getStoredPrefs(Controller.STORED_DATA_BACKUP));
	}

	@Override
	public String retrieveUGDBackupTimestamp() {
		return this.getStoredPrefs(Controller.STORED_DATA_BACKUP_TIMESTAMP);
	}

	/**
	 * Each new queue also installs a new process-wide CookieManager as the default CookieHandler.
	 * HttpURLConnection-based requests use that handler, so cookies persist between the requests
	 * of one queue.
	 */
	private RequestQueue getRequestQueue() {
		if (queue == null) {
			queue = Volley.newRequestQueue(this);
			CookieManager cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);
		}
		return queue;
	}
}
