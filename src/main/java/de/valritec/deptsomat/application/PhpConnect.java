/*
 * Collects, as compile-time constants, everything the app needs to talk to its remote PHP service:
 * the endpoint URL, the numeric result-type codes, the use-case names and the keys of request
 * parameters and response fields. The class has no state and no methods; its fields are
 * package-private except the URL and the delete-depts use cases, so code outside this package can
 * reach only those. The four delete-depts variants are built by appending a suffix to
 * ucDeleteDepts, so they all share its prefix.
 */
package de.valritec.deptsomat.application;

/*
 * Class containing static variables used to connect to the Schuldomat php-service
 */
public class PhpConnect {
    /**
     * Package-private, unlike the URL below, so only classes in this package can read it.
     */
    final static String DeptsManagerUc = "DeptsManagerUsecase";
    public final static String DeptsManagerUrl = "https://deptsmanager.example/DeptsManager/DeptsManager-Proxy.php";

    /**
     * Codes expected in the response's TYPE field; 1 and 2 are the plain success and error cases.
     */
    final static int resTypeSuccess = 1;
    final static int resTypeError = 2;
    final static int resTypeErrorReturn = 22;

    // Use Cases
    final static String ucRegister = "REGISTER";
    final static String ucLogin = "LOGIN";
    final static String ucLogout = "LOGOUT";
    final static String ucRedoRegisterConfirmation = "REDO_REGISTER_CONFIRMATION";
    final static String ucEditUserData = "EDIT_USER_DATA";
    final static String ucCheckForUser = "CHECK_FOR_USER";
    final static String ucRegisterGcm = "REGISTER_GCM";
    final static String ucGetVersionCode = "GET_VERSION_CODE";
    final static String ucForgotPw = "FORGOT_PW";
    final static String ucChangePw = "CHANGE_PW";
    final static String ucJoinGroup = "JOIN_GROUP";
    public final static String ucDeleteDepts = "DELETE_DEPTS";
    /**
     * Built from ucDeleteDepts, so this is "DELETE_DEPTS-INIT"; renaming ucDeleteDepts renames all
     * four variants below with it.
     */
    public final static String ucInitDeleteDepts = ucDeleteDepts + "-INIT";
    public final static String ucConfirmDeleteDepts = ucDeleteDepts + "-CONFIRM";
    public final static String ucUnconfirmDeleteDepts = ucDeleteDepts + "-UNCONFIRM";
    public final static String ucAbortInitDeleteDepts = ucDeleteDepts + "-ABORT_INIT";
    final static String ucInsertDepts = "INSERT_DEPTS";
    final static String ucRevertLastInsertDepts = "REVERT_LAST_INSERT_DEPTS";
    final static String ucDeptsRemoveNew = "DEPTS_REMOVE_NEW";
    final static String ucCreateGroup = "CREATE_GROUP";
    final static String ucEditGroup = "EDIT_GROUP";
    final static String ucDeleteGroup = "DELETE_GROUP";
    final static String ucSelectUserGroupsDepts = "SELECT_USER_GROUPS_DEPTS";

    // Requested content
    final static String resResponse = "RESPONSE";
    /**
     * Keys of the generic envelope fields (type, message, message number) read from a service
     * reply.
     */
    final static String resType = "TYPE";
    final static String resMsg = "MESSAGE";
    final static String resMsgNr = "MESSAGE_NR";

    /**
     * Keys of the data sections a reply can carry; unlike the envelope keys, two of them are lower
     * case.
     */
    final static String phpUserRes = "USER";
    final static String phpGroupsRes = "GROUPS";
    final static String phpUGDRes = "user_groups_depts";
    final static String phpDeptsRes = "DEPTS";
    final static String phpUserLoggedRes = "user_logged";

    // Post variables
    final static String phpName = "name";
    /**
     * Parameter names sent to the service; their exact spelling, including case, is part of the
     * protocol.
     */
    final static String phpID = "ID";
    final static String phpFirstName = "first_name";
    final static String phpUsername = "username";
    final static String phpMobileNumber = "mobile_number";
    final static String phpPassword = "password";
    final static String phpPasswordEncrypted = "password_encrypted";
    final static String phpPasswordDecrypted = "password_decrypted";
    final static String phpPasswordUpdateReq = "password_update_required";
    final static String phpAutoLogin = "auto_login";
    final static String phpRealLogout = "real_logout";
    final static String phpGcmRegID = "gcm_reg_id";
    final static String phpAndroidVersion = "android_app_version";
    final static String phpUsernameAdmin = "username_admin";
    final static String phpUsernamesAdd = "usernames_add";
    final static String phpUserLeft = "user_left";
    final static String phpUsernamesDelete = "usernames_delete";
    final static String phpJoin = "join";
    final static String phpUsernameDonor = "username_donor";
    final static String phpUsernameRecipient = "username_recipient";
    final static String phpUsernameCreator = "username_creator";
    final static String phpIDs = "ids";
    final static String phpAmount = "amount";
    final static String phpAmountUndivided = "amount_undivided";
    final static String phpAdjustmentInitialized = "adjustment_initialized";
    final static String phpToConfirm = "to_confirm";
    final static String phpPurpose = "purpose";
    final static String phpLoan = "loan";
    /**
     * The key is just "new", not a longer phrase like the other keys.
     */
    final static String phpIsNewDeptEntry = "new";
    final static String phpTimeStampCreation = "timestamp_creation";
    final static String phpTimestampLastUGDChange = "timestamp_last_ugd_change";
    final static String phpUsernameInvolved = "username_involved";
    final static String phpSchuldomatGroup = "schuldomat_group";
}
