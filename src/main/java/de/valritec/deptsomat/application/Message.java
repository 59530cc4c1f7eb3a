/*
 * A status message with a colour type, a numeric code, display text and an optional payload. It is
 * built either locally from a code or from a server JSON reply. Each constructor sets messageNr
 * before calling mapMessage, because the text is chosen by the code and may fall back to it.
 * DeptsomatException wraps one, and INetworkCallback receives one.
 */
package de.valritec.deptsomat.application;

import android.graphics.Color;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
	
	private static final long serialVersionUID = -5563007289719598864L;
	public static final int noMessage = 0;
	public static final int infoPasswordResetTo = 1002;
	public static final int infoUGDUpToDate = 1004;
	public static final int infoNoNewVersion = 1101;
	public static final int infoNewVersionAvailable = 1102;
	public static final int errorMaintenance = 2007;
	public static final int errorObsoleteVersion = 2008;
	public static final int errorAccountNotActivated = 2009;
	public static final int errorUsernameInvalid = 2010;
	public static final int errorUsernameIncorrect = 2011;
	public static final int errorUsernameAlreadyExisting = 2013;
	public static final int errorPasswordInvalid = 2014;
	public static final int errorPasswordIncorrect = 2015;
	public static final int errorInternally = 2200;
	public static final int errorUnknown = 2201;
	public static final int errorNoConn = 2202;
	public static final int errorRefreshLoggedUser = 2203;
	public static final int errorRefreshUGD = 2204;
	public static final int errorInputRequired = 2205;
	public static final int errorUsernameProvide = 2206;
	public static final int errorUsernameNotConfirmed = 2207;
	public static final int errorPasswordProvide = 2208;
	public static final int errorPasswordNotConfirmed = 2209;
	public static final int errorPasswordTooShort = 2210;
	public static final int errorFirstNameProvide = 2211;
	public static final int errorNameProvide = 2212;
	public static final int errorMobileProvide = 2213;
	public static final int errorContactInfoInvalid = 2214;
	public static final int errorVersionCompare = 2215;
	public static final int errorNoValidUsers = 2216;
	public static final int errorNotValid = 2218;
	public static final int warningConnOff = 3301;
	/**
	 * Each type is the colour of its kind: white for success, red for errors, yellow for warnings.
	 */
	public static final int typeSuccess = Color.WHITE;
	public static final int typeError = Color.RED;
	public static final int typeWarning = Color.YELLOW;
	/**
	 * Set only for server replies of type resTypeErrorReturn. This separates them from other
	 * server errors, which get the same red type.
	 */
	private boolean isReturnError;
	private int type;
	private int messageNr;
	private String message;
	private Object obj;

	/**
	 * The text comes from the code alone; use the String constructor to pass a caller text
	 * through.
	 */
	public Message(int type, int messageNr) {
		this.type = type;
		this.messageNr = messageNr;
		this.message = mapMessage(null);
	}
	
	/**
	 * The given text still goes through mapMessage, so it is discarded for codes that have a fixed
	 * text.
	 */
	public Message(int type, String message, int messageNr) {
		this.type = type;
		this.messageNr = messageNr;
		this.message = mapMessage(message);
	}

	public Message(int type, int messageNr, Object obj) {
		this.type = type;
		this.messageNr = messageNr;
		this.message = mapMessage(null);
		this.obj = obj;
	}
	
	/**
	 * A missing type or code makes getInt throw JSONException to the caller. A missing text only
	 * falls back to the code's standard text.
	 */
	public Message(JSONObject msg) throws JSONException {
		switch(msg.getInt(PhpConnect.resType)) {
		case PhpConnect.resTypeSuccess:
			this.type = typeSuccess;
			break;
		case PhpConnect.resTypeErrorReturn:
			this.type = typeError;
			this.isReturnError = true;
			break;
		// Any result type other than success or return error, including unknown values, becomes a
		// plain error.
		default:
			this.type = typeError;
			break;
		}
		this.messageNr= msg.getInt(PhpConnect.resMsgNr);
		try {
			this.message = mapMessage(msg.getString(PhpConnect.resMsg));
		} catch (JSONException e) {
			this.message = mapMessage(null);						
		}
		// A response that parses as a JSON object is stored as a JSONObject, anything else as its
		// raw string. Without a response, obj stays null.
		if (msg.has(PhpConnect.resResponse)) {
			try {
				this.obj = new JSONObject(msg.getString(PhpConnect.resResponse));
			} catch (JSONException e) {
				this.obj = msg.getString(PhpConnect.resResponse);						
			}
		}
	}
	
	public int getMessageType() {
		return this.type;
	}
	
	public int getMessageNr() {
		return this.messageNr;
	}

	public String getMessage() {
		return this.message;
	}
	
	public Object getObject() {
		return this.obj;
	}
	
	/**
	 * True only for white-typed messages; warnings and errors, including return errors, are not
	 * successes.
	 */
	public boolean isSuccess() {
		if (this.type == typeSuccess) {
			return true;
		}
		return false;
	}
	
	public boolean isReturnError() {
		return this.isReturnError;
	}
	
	/**
	 * Codes with a fixed text get their German wording and ignore initialMessage; infoUGDUpToDate
	 * and noMessage yield null. errorUnknown appends the server text and the code, as in
	 * "Unbekannter Fehler: timeout (2201)". Any other code, such as errorNotValid, shows the
	 * server text or, without one, its digits, so DeptsomatException(errorNotValid) reads "2218".
	 */
	private String mapMessage(String initialMessage) {
		String ret = null;
		switch (this.messageNr) {
		case infoUGDUpToDate:
			break;
		case infoNoNewVersion:
			ret = "Keine neue Version verfügbar...";
			break;
		case errorUsernameInvalid:
			ret = "Ungültige Email-Adresse!";
			break;
		case errorUsernameAlreadyExisting:
			ret = "Ein Konto mit dieser Email-Adresse existiert bereits!";
			break;
		case errorPasswordInvalid:
			ret = "Ungültiges Passwort!";
			break;
		case errorNoConn:
			ret = "Keine Verbindung zum Server!";
			break;
		case errorRefreshLoggedUser:
			ret = "Fehler beim Validieren deines Users!";
			break;
		case errorRefreshUGD:
			ret = "Fehler beim Berechnen der Schulden!";
			break;
		case errorInputRequired:
			ret = "Eingabe erforderlich!";
			break;
		case errorUsernameProvide:
			ret = "Bitte Email-Adresse angeben!";
			break;
		case errorUsernameNotConfirmed:
			ret = "Email-Adresse falsch bestätigt!";
			break;
		case errorPasswordProvide:
			ret = "Bitte Passwort angeben!";
			break;
		case errorPasswordNotConfirmed:
			ret = "Passwort falsch bestätigt!";
			break;
		case errorPasswordTooShort:
			ret = "Passwort zu kurz! (mind. 8 Zeichen)";
			break;
		case errorFirstNameProvide:
			ret = "Bitte Vornamen angeben!";
			break;
		case errorNameProvide:
			ret = "Bitte Nachnamen angeben!";
			break;
		case errorMobileProvide:
			ret = "Bitte Mobil-Nummer angeben!";
			break;
		case errorContactInfoInvalid:
			ret = "Ungültige Kontaktinformationen!";
			break;
		case errorVersionCompare:
			ret = "Fehler beim Vesionsvergleich!";
			break;
		case warningConnOff:
			ret = "Schalte deinen Internet-Zugang ein!";
			break;
		case noMessage:
			break;
		case errorUnknown:
			ret = "Unbekannter Fehler";
			if (initialMessage != null && !initialMessage.equals("")) {
				ret += ": "+initialMessage;
			}
			if (this.messageNr != noMessage) { 
				ret += " ("+this.messageNr+")";
			}
			break;
		default:
			if (initialMessage != null && !initialMessage.equals("")) {
				ret = initialMessage;
			} else {
				ret = String.valueOf(this.messageNr);
			}		
			break;
		}
		return ret;
	}
}
