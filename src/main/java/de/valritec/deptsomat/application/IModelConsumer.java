/*
 * Host services the model uses: network requests answered through a callback, and stored JSON
 * backups of the logged user and of UGD with timestamp.
 */
package de.valritec.deptsomat.application;

import org.json.JSONException;
import org.json.JSONObject;

public interface IModelConsumer {
	
	void executeNetworkTask(DataToSend data, INetworkCallback networkCallback);
	
	void storeUserLoggedBackup(JSONObject jsonObjectUserLogged);
	
	JSONObject retrieveUserLoggedBackup() throws JSONException;
	
	void storeUGDBackup(JSONObject jsonObjectUGD, String timestampUGD);
	
	JSONObject retrieveUGDBackup() throws JSONException;
	
	String retrieveUGDBackupTimestamp();
}
