/*
 * One debt record as seen by the logged-in user. The constructor compares each User against
 * userLogged by reference and works out the flags and the confirmation type once; the getters then
 * only return them. Entries sort newest first by creation timestamp, and DeptsEntriesSum folds
 * them into signed totals per counterpart.
 */
package de.valritec.deptsomat.application;

import android.support.annotation.NonNull;

import java.math.BigDecimal;

public class DeptEntry implements Comparable<DeptEntry> {

	/**
	 * DeptsEntriesSum.compareTo sorts groups of entries in the numeric order of these confirmation
	 * states.
	 */
	public static final int TYPE_TO_CONFIRM = 1;
	public static final int TYPE_TO_GET_CONFIRMED = 2;
	public static final int TYPE_OPEN = 3;
	
	private final Integer id;
	private final User userDonor;
	private final User userRecipient;
	private final BigDecimal amount;					// Amount for depts entry
	private final String purpose;
	private final BigDecimal amountUndivided;			// Amount before division among recipients
	private final User userCreator;
	private final String timestampCreation;				// Timestamp of creation
	private boolean isNew;								// Set if deptentry is new and not created by logged user
	private boolean isAsset;							// Set if logged user is donor
	private boolean isDonorUserLogged;					// Set if logged user is donor
	private boolean loan;								// Set if it is a loan
	private final int type;
	
	/**
	 * loan and isNew must be non-null, because equals is called on them. Only "1" sets a flag; any
	 * other value leaves it false.
	 */
	public DeptEntry(User userLogged, Integer id, User userDonor, User userRecipient, User userAdjustmentInitialized, BigDecimal amount, 
			BigDecimal amountUndivided, String loan, String purpose, User userCreator, String timestampCreation, String isNew) {
		this.id = id;
		this.userDonor = userDonor;
		this.userRecipient = userRecipient;
		if (userDonor == userLogged) {
			this.isDonorUserLogged = true;
		}
		this.amount = amount;
		this.amountUndivided = amountUndivided;
		if (loan.equals("1")) {
			this.loan = true;
		}
		this.purpose = purpose;
		this.userCreator = userCreator;
		this.timestampCreation = timestampCreation;
		if (isNew.equals("1") && this.userCreator != userLogged) {
			this.isNew = true;
		}
		// No adjustment user gives TYPE_OPEN. An adjustment started by the logged user gives
		// TYPE_TO_GET_CONFIRMED, and one started by anyone else gives TYPE_TO_CONFIRM.
		if (userAdjustmentInitialized == null) {
			this.type = TYPE_OPEN;
		} else if (userAdjustmentInitialized == userLogged) {
			this.type = TYPE_TO_GET_CONFIRMED;
		} else {
			this.type = TYPE_TO_CONFIRM;
		}
		
		if (userLogged == userDonor) {
			this.isAsset = true;
		}
	}
	
	public boolean isOpen() {
		if (getType() == TYPE_OPEN) {
			return true;
		}
		return false;
	}
	
	public boolean isAsset() {
		return this.isAsset;
	}
	
	public boolean isNew() {
		return this.isNew;
	}
	
	public Integer getId() {
		return this.id;
	}

	public User getUserDonor() {
		return this.userDonor;
	}
	
	public User getUserRecipient() {
		return this.userRecipient;
	}
	
	/**
	 * Returns the other party: the recipient when the logged user gave, otherwise the donor.
	 */
	public User getUserInvolved() {
		if (this.isDonorUserLogged) {
			return this.userRecipient;
		}
		return this.userDonor;
	}

	public BigDecimal getAmount() {
		return this.amount;
	}
	
	public BigDecimal getAmountUndivided() {
		return this.amountUndivided;
	}
	
	public boolean getLoan() {
		return this.loan;
	}
	
	public String getPurpose() {
		return this.purpose;
	}
	
	public User getUserCreator() {
		return this.userCreator;
	}
	
	public String getTimestampCreation() {
		return this.timestampCreation;
	}
	
	public int getType() {
		return this.type;
	}

	/**
	 * Compares the timestamp strings in reverse order, so a sort lists the latest entry first as
	 * long as the timestamp text sorts chronologically.
	 */
	@Override
	public int compareTo(@NonNull DeptEntry another) {
		return another.getTimestampCreation().compareTo(this.getTimestampCreation());
	}
}
