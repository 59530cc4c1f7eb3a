/*
 * Holds the logged user's data in memory and runs each use case against the service. A use case
 * builds a DataToSend named after it and hands it to the IModelConsumer. Most answers then pass
 * through takeResponse, which takes in any user, groups and debt data. That data is stored as a
 * backup, observers are notified, and only then is the caller's callback run. Input checks throw
 * DeptsomatException before any request is sent. Refresh-type use cases also send timestampUGD,
 * the timestamp of the data held.
 */
package de.valritec.deptsomat.application;

import android.text.TextUtils;
import android.util.Patterns;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged user's data (user, groups, debt entries) and the use cases of the DeptsManager
 * service. Requests go through the IModelConsumer; answers come back to the given callback after
 * the model has taken in their data.
 */
public class Model {

	/**
	 * Compared with String.length, which counts UTF-16 chars.
	 */
	private static final int PASSWORD_MIN_LENGTH = 8;

	private final IModelConsumer modelConsumer;
	private final UserLogged userLogged = new UserLogged();
	// One instance per username; the logged user is never stored here but always taken from
	// userLogged, see getUser.
	private final HashMap<String, User> users = new HashMap<>();
	/**
	 * Replaced as a whole by takeUGD instead of changed in place.
	 */
	private HashMap<String, Group> groups = new HashMap<>();
	private ArrayList<DeptEntry> deptEntries = new ArrayList<>();
	private ArrayList<DeptsEntriesSum> deptsEntriesSums = new ArrayList<>();
	/**
	 * Scale 2 from the start; takeUGD rebuilds it as a running sum.
	 */
	private BigDecimal gets = new BigDecimal("0.00");
	/**
	 * Empty until the first takeUGD; sent as it is with each refresh-type use case.
	 */
	private String timestampUGD = "";
	private boolean loggedIn;
	/**
	 * Built lazily by getDeptsInserter; null again after killDonorRecipientChooser.
	 */
	private DeptsInserter deptsInserter;

	/**
	 * These maps stay null until the first add; ObserverHandler.addObserver returns the map to
	 * keep.
	 */
	private HashMap<String, IObserver> isLoggedInObservers;
	private HashMap<String, IObserver> getsObservers;
	private HashMap<String, IObserver> deptsEntriesSumObservers;
	private HashMap<String, IObserver> groupsObservers;

	public Model(IModelConsumer modelConsumer) {
		this.modelConsumer = modelConsumer;
	}

	/**
	 * The form in which a password is stored and sent: its SHA-256 as lower-case hex.
	 */
	public static String digest(String pw) {
		try {
			StringBuilder ret = new StringBuilder();
			// The UTF-8 bytes give a 32-byte digest and so 64 hex chars. %02x pads each byte, and
			// a negative Byte is formatted unsigned: 0x0a gives "0a" and -1 gives "ff".
			for (byte each : MessageDigest.getInstance("SHA-256").digest(pw.getBytes(StandardCharsets.UTF_8))) {
				ret.append(String.format("%02x", each));
			}
			return ret.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-256, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Applies the stored backup at once when it belongs to this user, then logs in on the service.
	 *
	 * @return whether a backup was applied
	 */
	public boolean login(boolean autoLogin, int versionCode, String username, String pwDigest, final INetworkCallback networkCallback) throws DeptsomatException {
		// Both checks run before any backup is read or request sent.
		if (TextUtils.isEmpty(username)) {
			throw new DeptsomatException(Message.errorUsernameProvide);
		}
		if (TextUtils.isEmpty(pwDigest)) {
			throw new DeptsomatException(Message.errorPasswordProvide);
		}
		boolean backupApplied = false;
		// A missing backup, a missing key or a parse error all land in the catch and leave
		// backupApplied false.
		try {
			JSONObject userLoggedBackup = this.modelConsumer.retrieveUserLoggedBackup();
			// A backup is used only when it belongs to the same username.
			if (username.equals(userLoggedBackup.getString(PhpConnect.phpUsername))) {
				takeUserLogged(userLoggedBackup);
				takeUGD(this.modelConsumer.retrieveUGDBackup(), this.modelConsumer.retrieveUGDBackupTimestamp());
				backupApplied = true;
			}
		} catch (Exception e) {
			// No usable backup: the data comes with the login answer.
		}

		DataToSend dataToSend = newDataToSend(PhpConnect.ucLogin);
		dataToSend.put(PhpConnect.phpUsername, username);
		dataToSend.put(PhpConnect.phpPassword, pwDigest);
		dataToSend.put(PhpConnect.phpAutoLogin, autoLogin ? "1" : "0");
		dataToSend.put(PhpConnect.phpAndroidVersion, String.valueOf(versionCode));
		// The backup, if applied, is shown at once; takeResponse later replaces it with the data
		// in the answer.
		this.modelConsumer.executeNetworkTask(dataToSend, new INetworkCallback() {
			@Override
			public void onTaskReceived(Message message) {
				message = takeResponse(message);
				if (message.isSuccess()) {
					Model.this.loggedIn = true;
					ObserverHandler.notifyOberservers(Model.this.isLoggedInObservers);
				}
				callBack(networkCallback, message);
			}
		});
		// Returned before the login answer arrives.
		return backupApplied;
	}

	public void logout(boolean realLogout, INetworkCallback networkCallback) {
		DataToSend dataToSend = newDataToSend(PhpConnect.ucLogout);
		dataToSend.put(PhpConnect.phpRealLogout, realLogout ? "1" : "0");
		// The caller receives the raw answer; nothing in it is taken in.
		this.modelConsumer.executeNetworkTask(dataToSend, networkCallback);
	}

	public void register(String username, String usernameConfirm, String pw, String pwConfirm, String firstName, String name,
			String mobile, int versionCode, INetworkCallback networkCallback) throws DeptsomatException {
		// The order of the checks decides which error the user sees first.
		checkUsername(username, usernameConfirm);
		checkPw(pw, pwConfirm);
		checkFullName(firstName, name);
		checkMobile(mobile);

		DataToSend dataToSend = newDataToSend(PhpConnect.ucRegister);
		dataToSend.put(PhpConnect.phpUsername, username);
		// Only the digest is sent, never the typed password.
		dataToSend.put(PhpConnect.phpPassword, digest(pw));
		dataToSend.put(PhpConnect.phpFirstName, firstName);
		dataToSend.put(PhpConnect.phpName, name);
		dataToSend.put(PhpConnect.phpMobileNumber, mobile);
		dataToSend.put(PhpConnect.phpAndroidVersion, String.valueOf(versionCode));
		this.modelConsumer.executeNetworkTask(dataToSend, networkCallback);
	}

	public void redoRegisterConfirmation(String username, INetworkCallback networkCallback) {
		DataToSend dataToSend = newDataToSend(PhpConnect.ucRedoRegisterConfirmation);
		dataToSend.put(PhpConnect.phpUsername, username);
		this.modelConsumer.executeNetworkTask(dataToSend, networkCallback);
	}

	public void forgotPw(String username, INetworkCallback networkCallback) throws DeptsomatException {
		if (TextUtils.isEmpty(username)) {
			throw new DeptsomatException(Message.errorUsernameProvide);
		}
		DataToSend dataToSend = newDataToSend(PhpConnect.ucForgotPw);
		dataToSend.put(PhpConnect.phpUsername, username);
		this.modelConsumer.executeNetworkTask(dataToSend, networkCallback);
	}

	public void changePw(String pw, String pwConfirm, final INetworkCallback networkCallback) throws DeptsomatException {
		checkPw(pw, pwConfirm);
		DataToSend dataToSend = newDataToSend(PhpConnect.ucChangePw);
		dataToSend.put(PhpConnect.phpPassword, digest(pw));
		// On success only the update-required flag is cleared locally; the answer is not passed
		// through takeResponse.
		this.modelConsumer.executeNetworkTask(dataToSend, new INetworkCallback() {
			@Override
			public void onTaskReceived(Message message) {
				if (message.isSuccess()) {
					Model.this.userLogged.setUpdatePwRequired(false);
				}
				callBack(networkCallback, message);
			}
		});
	}

	/**
	 * Only the parts that are not null are checked and changed.
	 */
	public void editUserData(String username, String usernameConfirm, String firstName, String lastName, String mobile,
			final INetworkCallback networkCallback) throws DeptsomatException {
		// If all parts are null, only the use case name is sent.
		DataToSend dataToSend = newDataToSend(PhpConnect.ucEditUserData);
		if (username != null) {
			checkUsername(username, usernameConfirm);
			dataToSend.put(PhpConnect.phpUsername, username);
		}
		if (firstName != null) {
			// lastName is checked and sent only together with firstName.
			checkFullName(firstName, lastName);
			dataToSend.put(PhpConnect.phpFirstName, firstName);
			dataToSend.put(PhpConnect.phpName, lastName);
		}
		if (mobile != null) {
			checkMobile(mobile);
			dataToSend.put(PhpConnect.phpMobileNumber, mobile);
		}
		// Goes through execute so that user data in the answer is taken in.
		execute(dataToSend, networkCallback);
	}

	public void registerGCM(final String regId) {
		DataToSend dataToSend = newDataToSend(PhpConnect.ucRegisterGcm);
		dataToSend.put(PhpConnect.phpGcmRegID, regId);
		// The id is kept only on success; no caller callback is run.
		this.modelConsumer.executeNetworkTask(dataToSend, new INetworkCallback() {
			@Override
			public void onTaskReceived(Message message) {
				if (message.isSuccess()) {
					Model.this.userLogged.setGcmRegId(regId);
				}
			}
		});
	}

	/**
	 * The service answers with the newest version code as plain text.
	 */
	public void getVersionCode(INetworkCallback networkCallback) {
		this.modelConsumer.executeNetworkTask(newDataToSend(PhpConnect.ucGetVersionCode), networkCallback);
	}

	public void deptsHandling(DeptsEntriesSum deptsEntriesSum, String usecase, INetworkCallback networkCallback) throws DeptsomatException {
		// An empty ID list is rejected before anything is sent.
		if (TextUtils.isEmpty(deptsEntriesSum.getIDs())) {
			throw new DeptsomatException(Message.errorNotValid);
		}
		// A plain DataToSend, because executeWithUserGroupsDeptsRefresh puts the use case itself.
		DataToSend dataToSend = new DataToSend();
		dataToSend.put(PhpConnect.phpIDs, deptsEntriesSum.getIDs());
		dataToSend.put(PhpConnect.phpUsernameInvolved, deptsEntriesSum.getUserInvolved().getUsername());
		executeWithUserGroupsDeptsRefresh(dataToSend, usecase, networkCallback);
	}

	public void revertLastEntry(INetworkCallback networkCallback) {
		executeWithUserGroupsDeptsRefresh(new DataToSend(), PhpConnect.ucRevertLastInsertDepts, networkCallback);
	}

	/**
	 * Clears the new marks of the given entries on the service; nothing is sent when none is new.
	 */
	public void removeNewMarks(Collection<DeptEntry> entries, INetworkCallback networkCallback) {
		ArrayList<String> ids = new ArrayList<>();
		// For example, entries 3 (new), 5 and 8 (new) give the text "3, 8".
		for (DeptEntry each : entries) {
			if (each.isNew()) {
				ids.add(String.valueOf(each.getId()));
			}
		}
		// When no entry is new, no request is made and the callback is never called.
		if (!ids.isEmpty()) {
			DataToSend dataToSend = new DataToSend();
			dataToSend.put(PhpConnect.phpIDs, TextUtils.join(", ", ids));
			executeWithUserGroupsDeptsRefresh(dataToSend, PhpConnect.ucDeptsRemoveNew, networkCallback);
		}
	}

	public void joinGroup(Group group, boolean join, INetworkCallback networkCallback) {
		DataToSend dataToSend = new DataToSend();
		dataToSend.put(PhpConnect.phpSchuldomatGroup, group.getName());
		dataToSend.put(PhpConnect.phpJoin, join ? "1" : "0");
		executeWithUserGroupsDeptsRefresh(dataToSend, PhpConnect.ucJoinGroup, networkCallback);
	}

	public void createGroup(String name, INetworkCallback networkCallback) throws DeptsomatException {
		if (TextUtils.isEmpty(name)) {
			throw new DeptsomatException(Message.errorInputRequired);
		}
		DataToSend dataToSend = new DataToSend();
		dataToSend.put(PhpConnect.phpSchuldomatGroup, name);
		executeWithUserGroupsDeptsRefresh(dataToSend, PhpConnect.ucCreateGroup, networkCallback);
	}

	/**
	 * Local check before a user is looked up on the service: a username is given and not yet in
	 * the group.
	 */
	public Message checkUserToAdd(String username, Group group) {
		if (TextUtils.isEmpty(username)) {
			return new Message(Message.typeError, Message.errorUsernameProvide);
		}
		// The admin is matched by username; every other member through the User instance held in
		// users.
		if (username.equals(group.getUserAdmin().getUsername()) || group.isInUserAllExAdmin(this.users.get(username))) {
			return new Message(Message.typeError, "Bereits in der Gruppe!", Message.errorNotValid);
		}
		return new Message(Message.typeSuccess, Message.noMessage);
	}

	/**
	 * On success the message's object is the User found.
	 */
	public void checkForUser(String username, final INetworkCallback networkCallback) {
		DataToSend dataToSend = newDataToSend(PhpConnect.ucCheckForUser);
		dataToSend.put(PhpConnect.phpUsername, username);
		this.modelConsumer.executeNetworkTask(dataToSend, new INetworkCallback() {
			@Override
			public void onTaskReceived(Message message) {
				if (message.isSuccess()) {
					try {
						// takeUser also creates or updates the shared User instance for that
						// username.
						User user = takeUser(((JSONObject) message.getObject()).getJSONObject(PhpConnect.phpUserRes));
						message = new Message(Message.typeSuccess, Message.noMessage, user);
					} catch (Exception e) {
						// A success answer whose object lacks the expected user becomes a return
						// error.
						message = returnError(Message.errorRefreshLoggedUser);
					}
				}
				callBack(networkCallback, message);
			}
		});
	}

	/**
	 * Sends the members to add and to delete; leave marks the logged user leaving the group.
	 */
	public void editGroup(Group group, ArrayList<User> usersToAdd, ArrayList<User> usersToDelete, boolean leave,
			INetworkCallback networkCallback) throws DeptsomatException {
		DataToSend dataToSend = new DataToSend();
		dataToSend.put(PhpConnect.phpSchuldomatGroup, group.getName());
		// Sent as JSON array text: users a and b give ["a","b"], and a null list gives [].
		dataToSend.put(PhpConnect.phpUsernamesAdd, usernames(usersToAdd));
		dataToSend.put(PhpConnect.phpUsernamesDelete, usernames(usersToDelete));
		dataToSend.put(PhpConnect.phpUserLeft, leave ? "1" : "0");
		executeWithUserGroupsDeptsRefresh(dataToSend, PhpConnect.ucEditGroup, networkCallback);
	}

	public void deleteGroup(String name, INetworkCallback networkCallback) throws DeptsomatException {
		DataToSend dataToSend = new DataToSend();
		dataToSend.put(PhpConnect.phpSchuldomatGroup, name);
		executeWithUserGroupsDeptsRefresh(dataToSend, PhpConnect.ucDeleteGroup, networkCallback);
	}

	public void executeUserGroupsDeptsRefresh(INetworkCallback networkCallback) {
		executeWithUserGroupsDeptsRefresh(new DataToSend(), PhpConnect.ucSelectUserGroupsDepts, networkCallback);
	}

	/**
	 * Sends the use case with the timestamp of the data held, so that the answer brings the user,
	 * groups and depts anew when they changed since.
	 */
	void executeWithUserGroupsDeptsRefresh(DataToSend dataToSend, String usecase, INetworkCallback networkCallback) {
		// Overwrites any use case already put into dataToSend.
		dataToSend.put(PhpConnect.DeptsManagerUc, usecase);
		// An empty text before the first data has been taken in.
		dataToSend.put(PhpConnect.phpTimestampLastUGDChange, this.timestampUGD);
		execute(dataToSend, networkCallback);
	}

	/**
	 * One inserter, shared by the screens that build a new entry, until it is killed.
	 */
	public DeptsInserter getDeptsInserter() throws DeptsomatException {
		// The union of the valid members of each group that includes the logged user. Groups
		// {me,a}, {a,b} and {me,c} give {me,a,c}.
		if (this.deptsInserter == null) {
			HashSet<User> validUsers = new HashSet<>();
			for (Group each : this.groups.values()) {
				if (each.getUserValidInAdmin().contains(this.userLogged)) {
					validUsers.addAll(each.getUserValidInAdmin());
				}
			}
			this.deptsInserter = new DeptsInserter(this, validUsers);
		}
		return this.deptsInserter;
	}

	public void killDonorRecipientChooser() {
		// The next getDeptsInserter builds a new one from the groups held then.
		this.deptsInserter = null;
	}

	public UserLogged getUserLogged() {
		return this.userLogged;
	}

	public boolean isLoggedIn() {
		return this.loggedIn;
	}

	/**
	 * What the logged user gets back in all, negative when he owes more.
	 */
	public BigDecimal getGets() {
		return this.gets;
	}

	public ArrayList<DeptsEntriesSum> getSortedDeptsEntriesSum() {
		// Sorts a copy so the field's order stays as built.
		ArrayList<DeptsEntriesSum> ret = new ArrayList<>(this.deptsEntriesSums);
		Collections.sort(ret);
		return ret;
	}

	public boolean isDeptsEntriesAvailable() {
		return !this.deptEntries.isEmpty();
	}

	/**
	 * Newest first; with a username only the entries with that user.
	 */
	public ArrayList<DeptEntry> getSortedDeptEntries(String usernameInvolved) {
		ArrayList<DeptEntry> ret = new ArrayList<>();
		for (DeptEntry each : this.deptEntries) {
			// A null username keeps every entry; otherwise the involved user's username must
			// match.
			if (usernameInvolved == null || usernameInvolved.equals(each.getUserInvolved().getUsername())) {
				ret.add(each);
			}
		}
		Collections.sort(ret);
		return ret;
	}

	public ArrayList<Group> getSortedGroups() {
		ArrayList<Group> ret = new ArrayList<>(this.groups.values());
		Collections.sort(ret);
		return ret;
	}

	public Group getGroup(String name) {
		return this.groups.get(name);
	}

	public void addIsLoggedInObserver(IObserver observer, String ID) {
		// The returned map is kept because the field starts as null.
		this.isLoggedInObservers = ObserverHandler.addObserver(observer, ID, this.isLoggedInObservers);
	}

	public void removeIsLoggedInObserver(String ID) {
		ObserverHandler.removeObserver(ID, this.isLoggedInObservers);
	}

	public void addGetsObserver(IObserver observer, String ID) {
		this.getsObservers = ObserverHandler.addObserver(observer, ID, this.getsObservers);
	}

	public void removeGetsObserver(String ID) {
		ObserverHandler.removeObserver(ID, this.getsObservers);
	}

	public void addDeptsEntriesSumObserver(IObserver observer, String ID) {
		this.deptsEntriesSumObservers = ObserverHandler.addObserver(observer, ID, this.deptsEntriesSumObservers);
	}

	public void removeDeptsEntriesSumObserver(String ID) {
		ObserverHandler.removeObserver(ID, this.deptsEntriesSumObservers);
	}

	public void addGroupsObserver(IObserver observer, String ID) {
		this.groupsObservers = ObserverHandler.addObserver(observer, ID, this.groupsObservers);
	}

	public void removeGroupsObserver(String ID) {
		ObserverHandler.removeObserver(ID, this.groupsObservers);
	}

	private static DataToSend newDataToSend(String usecase) {
		DataToSend dataToSend = new DataToSend();
		dataToSend.put(PhpConnect.DeptsManagerUc, usecase);
		return dataToSend;
	}

	private void execute(DataToSend dataToSend, final INetworkCallback networkCallback) {
		// Every answer passes through takeResponse before the caller sees it.
		this.modelConsumer.executeNetworkTask(dataToSend, new INetworkCallback() {
			@Override
			public void onTaskReceived(Message message) {
				callBack(networkCallback, takeResponse(message));
			}
		});
	}

	private static void callBack(INetworkCallback networkCallback, Message message) {
		// A null callback is allowed; the answer is then only taken in.
		if (networkCallback != null) {
			networkCallback.onTaskReceived(message);
		}
	}

	private static String usernames(ArrayList<User> users) {
		JSONArray ret = new JSONArray();
		if (users != null) {
			for (User each : users) {
				ret.put(each.getUsername());
			}
		}
		return ret.toString();
	}

	/**
	 * A use case that succeeded but whose data can't be taken in, so that the screens offer retry.
	 */
	private static Message returnError(int messageNr) {
		try {
			// Builds the JSON form of an error-return answer, so Message treats it like one from
			// the service and screens offer retry; a plain error is the fallback.
			return new Message(new JSONObject().put(PhpConnect.resType, PhpConnect.resTypeErrorReturn).put(PhpConnect.resMsgNr, messageNr));
		} catch (JSONException e) {
			return new Message(Message.typeError, messageNr);
		}
	}

	/**
	 * Takes in the logged user and the user, groups and depts that a successful answer brings, and
	 * stores them as the backup.
	 */
	private Message takeResponse(Message message) {
		// Failed answers and answers whose object is not JSON, such as plain text, are returned
		// unchanged.
		if (!message.isSuccess() || !(message.getObject() instanceof JSONObject)) {
			return message;
		}
		JSONObject response = (JSONObject) message.getObject();
		// Each part is optional; a missing key leaves that part of the model as it was.
		if (response.has(PhpConnect.phpUserLoggedRes)) {
			try {
				JSONObject jsonUserLogged = response.getJSONObject(PhpConnect.phpUserLoggedRes);
				takeUserLogged(jsonUserLogged);
				// The backup is written only after the data has been taken in without error.
				this.modelConsumer.storeUserLoggedBackup(jsonUserLogged);
			} catch (Exception e) {
				// Returns before the group and debt part is looked at.
				return returnError(Message.errorRefreshLoggedUser);
			}
		}
		if (response.has(PhpConnect.phpUGDRes)) {
			try {
				JSONObject jsonUGD = response.getJSONObject(PhpConnect.phpUGDRes);
				// The timestamp is read from the answer's top level, not from the group and debt
				// object.
				String timestamp = response.getString(PhpConnect.phpTimestampLastUGDChange);
				takeUGD(jsonUGD, timestamp);
				this.modelConsumer.storeUGDBackup(jsonUGD, timestamp);
			} catch (Exception e) {
				return returnError(Message.errorRefreshUGD);
			}
		}
		return message;
	}

	private void takeUserLogged(JSONObject json) throws JSONException {
		// Set first so that takeUser's getUser returns userLogged itself and not a new entry in
		// users.
		this.userLogged.setUsername(json.getString(PhpConnect.phpUsername));
		takeUser(json);
		this.userLogged.setGcmRegId(json.getString(PhpConnect.phpGcmRegID));
		// "1" means true; any other value means false.
		this.userLogged.setUpdatePwRequired("1".equals(json.getString(PhpConnect.phpPasswordUpdateReq)));
	}

	private User takeUser(JSONObject json) throws JSONException {
		User user = getUser(json.getString(PhpConnect.phpUsername));
		user.setFirstName(json.getString(PhpConnect.phpFirstName));
		user.setLastName(json.getString(PhpConnect.phpName));
		user.setMobileNumber(json.getString(PhpConnect.phpMobileNumber));
		return user;
	}

	private User getUser(String username) {
		// Before the first login the logged username is unset, so this never matches and every
		// user goes to users.
		if (username.equals(this.userLogged.getUsername())) {
			return this.userLogged;
		}
		User user = this.users.get(username);
		if (user == null) {
			user = new User();
			user.setUsername(username);
			this.users.put(username, user);
		}
		return user;
	}

	/**
	 * Builds users, groups, entries, their sums and the total anew from the service's data.
	 * GROUPS has a row per member of a group, the admin included.
	 */
	private void takeUGD(JSONObject json, String timestamp) throws JSONException {
		JSONArray jsonUsers = json.getJSONArray(PhpConnect.phpUserRes);
		for (int i = 0; i < jsonUsers.length(); i++) {
			takeUser(jsonUsers.getJSONObject(i));
		}
		// Every membership is cleared before the rebuild, so memberships the service no longer
		// lists disappear.
		this.userLogged.clearGroups();
		for (User each : this.users.values()) {
			each.clearGroups();
		}

		HashMap<String, Group> newGroups = new HashMap<>();
		JSONArray jsonGroups = json.getJSONArray(PhpConnect.phpGroupsRes);
		for (int i = 0; i < jsonGroups.length(); i++) {
			JSONObject row = jsonGroups.getJSONObject(i);
			// Rows are grouped by group name; the first row of a group creates it with its admin.
			Group group = newGroups.get(row.getString(PhpConnect.phpSchuldomatGroup));
			if (group == null) {
				User admin = getUser(row.getString(PhpConnect.phpUsernameAdmin));
				group = new Group(row.getString(PhpConnect.phpSchuldomatGroup), admin, this.userLogged);
				admin.addGroup(group);
				newGroups.put(group.getName(), group);
			}
			User member = getUser(row.getString(PhpConnect.phpUsername));
			// "1" marks an invitation not yet confirmed: the member is listed to confirm, but the
			// group is not added to that member.
			if ("1".equals(row.getString(PhpConnect.phpToConfirm))) {
				group.addUserToConfirm(member);
			} else {
				group.addUserValid(member);
				member.addGroup(group);
			}
		}

		ArrayList<DeptEntry> newDeptEntries = new ArrayList<>();
		HashMap<String, DeptsEntriesSum> sums = new HashMap<>();
		BigDecimal newGets = new BigDecimal("0.00");
		JSONArray jsonDepts = json.getJSONArray(PhpConnect.phpDeptsRes);
		for (int i = 0; i < jsonDepts.length(); i++) {
			JSONObject row = jsonDepts.getJSONObject(i);
			String adjustmentInitialized = row.getString(PhpConnect.phpAdjustmentInitialized);
			DeptEntry deptEntry = new DeptEntry(this.userLogged, row.getInt(PhpConnect.phpID),
					getUser(row.getString(PhpConnect.phpUsernameDonor)), getUser(row.getString(PhpConnect.phpUsernameRecipient)),
					adjustmentInitialized.isEmpty() ? null : getUser(adjustmentInitialized),
					new BigDecimal(row.getString(PhpConnect.phpAmount)), new BigDecimal(row.getString(PhpConnect.phpAmountUndivided)),
					row.getString(PhpConnect.phpLoan), row.getString(PhpConnect.phpPurpose), getUser(row.getString(PhpConnect.phpUsernameCreator)),
					row.getString(PhpConnect.phpTimeStampCreation), row.getString(PhpConnect.phpIsNewDeptEntry));
			newDeptEntries.add(deptEntry);

			// One sum per involved user and type: user u1 with type T gives the key "u1/T".
			String key = deptEntry.getUserInvolved().getUsername() + "/" + deptEntry.getType();
			DeptsEntriesSum sum = sums.get(key);
			if (sum == null) {
				sum = new DeptsEntriesSum(deptEntry.getUserInvolved(), deptEntry.getType());
				sums.put(key, sum);
			}
			sum.add(deptEntry);
			// Asset entries add their amount and all others subtract it: assets of 10.00 and 5.50
			// with one other entry of 3.00 give 12.50.
			newGets = deptEntry.isAsset() ? newGets.add(deptEntry.getAmount()) : newGets.subtract(deptEntry.getAmount());
		}

		// Fields are replaced only after every row has parsed. A JSONException partway through
		// keeps the old groups, entries, sums, total and timestamp.
		this.groups = newGroups;
		this.deptEntries = newDeptEntries;
		this.deptsEntriesSums = new ArrayList<>(sums.values());
		this.gets = newGets;
		this.timestampUGD = timestamp;
		// Observers are notified only after all fields are set, so they read one consistent state.
		ObserverHandler.notifyOberservers(this.groupsObservers);
		ObserverHandler.notifyOberservers(this.getsObservers);
		ObserverHandler.notifyOberservers(this.deptsEntriesSumObservers);
	}

	private void checkUsername(String username, String usernameConfirm) throws DeptsomatException {
		if (TextUtils.isEmpty(username)) {
			throw new DeptsomatException(Message.errorUsernameProvide);
		}
		// The username must match Android's e-mail address pattern.
		if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
			throw new DeptsomatException(Message.errorUsernameInvalid);
		}
		if (!username.equals(usernameConfirm)) {
			throw new DeptsomatException(Message.errorUsernameNotConfirmed);
		}
	}

	private void checkPw(String pw, String pwConfirm) throws DeptsomatException {
		if (TextUtils.isEmpty(pw)) {
			throw new DeptsomatException(Message.errorPasswordProvide);
		}
		// For example, a seven-character password throws errorPasswordTooShort.
		if (pw.length() < PASSWORD_MIN_LENGTH) {
			throw new DeptsomatException(Message.errorPasswordTooShort);
		}
		// Leading or trailing whitespace is rejected: " secret12" differs from its trimmed form.
		if (!pw.trim().equals(pw)) {
			throw new DeptsomatException(Message.errorPasswordInvalid);
		}
		// Checked last, so a confirmation error appears only when the password itself passes.
		if (!pw.equals(pwConfirm)) {
			throw new DeptsomatException(Message.errorPasswordNotConfirmed);
		}
	}

	private void checkFullName(String firstName, String name) throws DeptsomatException {
		if (TextUtils.isEmpty(firstName)) {
			throw new DeptsomatException(Message.errorFirstNameProvide);
		}
		if (TextUtils.isEmpty(name)) {
			throw new DeptsomatException(Message.errorNameProvide);
		}
	}

	private void checkMobile(String mobile) throws DeptsomatException {
		if (TextUtils.isEmpty(mobile)) {
			throw new DeptsomatException(Message.errorMobileProvide);
		}
	}
}
