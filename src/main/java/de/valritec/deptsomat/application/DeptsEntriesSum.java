/*
 * Merges the entries of one counterpart and one confirmation type into a single signed balance.
 * add counts assets as plus and debts as minus. getAmount reports only the size of the balance and
 * isOverallAsset its sign, and compareTo orders the sums for display.
 */
package de.valritec.deptsomat.application;

import android.support.annotation.NonNull;

import java.math.BigDecimal;

public class DeptsEntriesSum implements Comparable<DeptsEntriesSum> {

	private final User userInvolved;
	private String ids = "";
	private BigDecimal amount;
	private boolean hasNewDeptEntry;
	private final int type;

	public DeptsEntriesSum(User userInvolved, int type) {
		this.userInvolved = userInvolved;
		this.type = type;
		this.amount = BigDecimal.ZERO;
	}

	/**
	 * Example: adding asset id 3 of 10, then debt id 7 of 15, leaves ids "3, 7" and an amount of
	 * -5. isOverallAsset is then false and getAmount returns 5.
	 */
	public void add(DeptEntry deptEntry) {
		if (this.ids != null && this.ids.length() > 0) {
			this.ids += ", ";
		}
		this.ids += deptEntry.getId();
		if (deptEntry.isAsset()) {
			this.amount = this.amount.add(deptEntry.getAmount());
		} else {
			this.amount = this.amount.subtract(deptEntry.getAmount());
		}
		if (deptEntry.isNew()) {
			this.hasNewDeptEntry = true;
		}
	}

	public int getType() {
		return this.type;
	}
	
	public User getUserInvolved() {
		return this.userInvolved;
	}	
	
	/**
	 * A zero balance is not an asset, so compareTo sorts it with the debts.
	 */
	public boolean isOverallAsset() {
		if (this.amount.signum() == 1) {
			return true;
		}
		return false;
	}
	
	public boolean hasNewDeptEntry() {
		return this.hasNewDeptEntry;
	}

	public BigDecimal getAmount() {
		if (this.amount.signum() == -1) {
			return this.amount.negate();			
		}
		return this.amount;
	}
	
	public String getIDs() {
		return ids;
	}

	/**
	 * Orders by type ascending, puts debts before assets within TYPE_OPEN, then sorts by
	 * counterpart name ignoring case.
	 */
	@Override
	public int compareTo(@NonNull DeptsEntriesSum another) {
		int ret = getType() - another.getType();
		if (ret == 0) {
			if (getType() == DeptEntry.TYPE_OPEN) {
				if (!isOverallAsset() && another.isOverallAsset()) {
					return -1;
				} else if (isOverallAsset() && !another.isOverallAsset()) {
					return 1;
				}
			}
			return getUserInvolved().getName().compareToIgnoreCase(another.getUserInvolved().getName());
		}
		return ret;
	}
}
