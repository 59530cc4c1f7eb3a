package de.valritec.deptsomat.application;

/**
 * Carries a Message so callers can show a mapped text.
 */
public class DeptsomatException extends Exception {
	
	private final Message msg;
	
	// Type: Error
	public DeptsomatException(int msgNr) {
		this.msg = new Message(Message.typeError, msgNr);
	}

	// Type can be of any type
	public DeptsomatException(int msgType, int msgNr) {
		this.msg = new Message(msgType, msgNr);
	}
	
	public Message getDeptsomatMessage() {
		return this.msg;
	}
}
