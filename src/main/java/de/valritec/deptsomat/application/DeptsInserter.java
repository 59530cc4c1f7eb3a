/*
 * Assembles a new debt entry. The caller picks a donor, adds users or whole groups as recipients,
 * and finally calls insertDepts, which packs everything into a DataToSend and hands it to the
 * model. Each change to the chosen set recomputes the offered candidates, so only users sharing a
 * group with the chosen recipients stay selectable, and the observers of both sets are notified.
 * setDonor must be called first: the candidate set stays empty until an update runs, so
 * addRecipient would throw. One level of undo is kept as a copy of the previous chosen set.
 */
package de.valritec.deptsomat.application;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;

public class DeptsInserter {

	private final Model model;
	private User donor;
	private final HashSet<User> validUsers;
	private HashSet<User> recipientsChosen;
	private HashSet<IGroupUser> recipientsToChoose;
	/**
	 * Copy of recipientsChosen taken before the last add or removal. It is null after a revert or
	 * before any change.
	 */
	private HashSet<User> recipientsChosenMemento;
	private HashMap<String, IObserver> recipientsChosenObservers;
	private HashMap<String, IObserver> recipientsToChooseObservers;
	
	// Only users belonging to at least one group are valid
	DeptsInserter(Model pModel, HashSet<User> pValidUsers) throws DeptsomatException {
		this.model = pModel;
		this.validUsers = new HashSet<>();
		if (pValidUsers != null) {
			for (User each : pValidUsers)  {
				if (!each.getGroups().isEmpty()) {
					this.validUsers.add(each);
				}
			}
		}
		if (this.validUsers.isEmpty())  {
			throw new DeptsomatException(Message.errorNoValidUsers);
		}

		this.recipientsToChoose = new HashSet<>();
		this.recipientsChosen = new HashSet<>();
	}

	/**
	 * The empty-recipients check also keeps getDividedAmount from dividing by zero for a loan. A
	 * non-numeric amount, or a donor not yet set, fails inside the try block and is reported as
	 * errorInputRequired.
	 */
	public void insertDepts(String amountUndivided, boolean loan, String reason, INetworkCallback networkCallback) throws DeptsomatException {
		DataToSend dataToSend = new DataToSend();
		
		// Check if input is correct
		if (this.recipientsChosen.isEmpty() || amountUndivided == null || reason == null) {
			throw new DeptsomatException(Message.errorInputRequired);
		}
		
		ArrayList<String> recipientUsernames = new ArrayList<>();		
		for (User user  : this.recipientsChosen) {
			recipientUsernames.add(user.getUsername());
		}
		// Recipient usernames travel as one JSON array string, such as ["a","b"], under a single
		// parameter.
		dataToSend.put(PhpConnect.phpUsernameRecipient, new JSONArray(recipientUsernames).toString());
		
		String loanChar;
		if (loan) {
			loanChar = "1";
		} else {
			loanChar = "0";			
		}
		
		try {
			dataToSend.put(PhpConnect.phpUsernameDonor, this.donor.getUsername());
			dataToSend.put(PhpConnect.phpAmount, getDividedAmount(amountUndivided, loan));
			dataToSend.put(PhpConnect.phpAmountUndivided, amountUndivided);
			dataToSend.put(PhpConnect.phpLoan, loanChar);
			dataToSend.put(PhpConnect.phpPurpose, reason);
		} catch (Exception e) {
			throw new DeptsomatException(Message.errorInputRequired);					
		}		
		this.model.executeWithUserGroupsDeptsRefresh(dataToSend, PhpConnect.ucInsertDepts, networkCallback);
	}

	public void addRecipientsChosenObserver(IObserver observerToAdd, String ID) {
		this.recipientsChosenObservers = ObserverHandler.addObserver(observerToAdd, ID, this.recipientsChosenObservers);
	}
	
	public void removeRecipientsChosenObserver(String ID) {
		ObserverHandler.removeObserver(ID, this.recipientsChosenObservers);
	}
	
	public void addRecipientsToChooseObserver(IObserver observerToAdd, String ID) {
		this.recipientsToChooseObservers = ObserverHandler.addObserver(observerToAdd, ID, this.recipientsToChooseObservers);
	}
	
	public void removeRecipientsToChooseObserver(String ID) {
		ObserverHandler.removeObserver(ID, this.recipientsToChooseObservers);
	}

	public ArrayList<User> getSortedValidUser() {
		ArrayList<User> ret = new ArrayList<>(this.validUsers);
		Collections.sort(ret);
		return ret;
	}

	/**
	 * Choosing the same donor again does nothing. A new donor first prunes chosen recipients who
	 * share no group with it, then rebuilds the candidates. The second rebuild is needed because
	 * the pruning rebuilds only when it removed someone.
	 */
	public void setDonor(User pDonor) throws DeptsomatException {
		if (this.donor != pDonor) {
			// Check if donor is in valid user
			if (!this.validUsers.contains(pDonor)) {
				throw new DeptsomatException(Message.errorNotValid);					
			}
			this.donor = pDonor;
			updateRecipientsChosen();
			updateRecipientsToChoose();
		}
	}

	public User getDonor() {
		return this.donor;
	}

	public void addRecipient(IGroupUser recipient) throws DeptsomatException {
		// Check if recipient is in valid user to choose
		if (!this.recipientsToChoose.contains(recipient)) {
			throw new DeptsomatException(Message.errorNotValid);					
		}

		// The undo copy is taken only after validation, so a rejected add keeps the previous undo
		// point.
		this.recipientsChosenMemento = new HashSet<>(this.recipientsChosen);
		if (recipient instanceof User) {
			this.recipientsChosen.add((User)recipient);
		} else {			
			// A group contributes its valid members plus its admin. The donor is dropped again
			// because it may belong to the group.
			Group group = (Group) recipient;
			this.recipientsChosen.addAll(group.getUserValidInAdmin()); 
			this.recipientsChosen.remove(this.donor);
		}
		updateRecipientsToChoose();
		ObserverHandler.notifyOberservers(this.recipientsChosenObservers);
	}   
	
	public void removeRecipients(ArrayList<User> users) {
		if (users != null && !users.isEmpty()) {
			this.recipientsChosenMemento = new HashSet<>(this.recipientsChosen);
			this.recipientsChosen.removeAll(users);
			updateRecipientsToChoose();
			ObserverHandler.notifyOberservers(this.recipientsChosenObservers);
		}
	}
	
	/**
	 * Only one step can be undone: the memento is cleared after use, so a second call throws
	 * errorNotValid. Removals made by setDonor also count as the last action.
	 */
	public void revertLastAction() throws DeptsomatException {
		if (this.recipientsChosenMemento == null) {
			throw new DeptsomatException(Message.errorNotValid);					
		}
		this.recipientsChosen.clear();
		this.recipientsChosen.addAll(this.recipientsChosenMemento);
		this.recipientsChosenMemento = null;
		updateRecipientsToChoose();
		ObserverHandler.notifyOberservers(this.recipientsChosenObservers);
	}
	
	/**
	 * Splits the amount among the recipients, plus the donor unless it is a loan, and rounds the
	 * share up to cents. Example: "10" with two recipients and no loan is divided by 3, giving
	 * 3.34. As a loan it is divided by 2, giving 5.00.
	 */
	public String getDividedAmount(String amount, boolean loan) {
		BigDecimal dividedAmount = new BigDecimal(amount);
		int recipientCount = this.recipientsChosen.size();
		if (!loan) {
			recipientCount++;
		}
		return dividedAmount.divide(new BigDecimal(recipientCount), 2, RoundingMode.UP).toString();
	}

	/**
	 * Rounds away from zero to two decimals: "12.341" becomes 12.35 and "5" becomes 5.00.
	 */
	public String getAmountDecimal(String amount) {
		return new BigDecimal(amount).setScale(2, RoundingMode.UP).toString();
	}
	
	private void updateRecipientsToChoose() {
		this.recipientsToChoose.clear();
		HashSet<Group> chosenGroups = new HashSet<>();
		
		// Calculate next possible groups for users based on already chosen recipients
		for (User eachRecipient : this.recipientsChosen) {
			HashSet<Group> eachRecipientsGroups = eachRecipient.getGroups();
			// Keeps the group set of the recipient with the fewest groups, not an intersection.
			// With A in g1 and g2 and B only in g2, only g2 remains, so only g2 and its members
			// are offered. On a tie, the first in set iteration order wins.
			if (chosenGroups.isEmpty() || chosenGroups.size() > eachRecipientsGroups.size()) {
				chosenGroups = eachRecipientsGroups;
			}
		}
		
		for (User each : this.validUsers) {
			// Check if each user is not already chosen and the donor
			if (this.donor != each && !this.recipientsChosen.contains(each)) {
				// If no recipient was previously chosen then all users and their groups will be added
				if (chosenGroups.isEmpty()) {
					this.recipientsToChoose.add(each);
					this.recipientsToChoose.addAll(each.getGroups());
				// Otherwise only add users and groups which have a group in common with previously chosen recipients 
				} else {
					// A candidate sharing several of these groups is added once but brings each
					// shared group along.
					for (Group eachGroup : chosenGroups) {
						if (each.getGroups().contains(eachGroup)) {
							this.recipientsToChoose.add(each);
							this.recipientsToChoose.add(eachGroup);
						}
					}
				}
			}
		}
		ObserverHandler.notifyOberservers(this.recipientsToChooseObservers);
	}

	/**
	 * Drops chosen recipients who share no group with the new donor, and the donor himself.
	 */
	private void updateRecipientsChosen() {
		if (!this.recipientsChosen.isEmpty()) {
			ArrayList<User> recipientsToRemove = new ArrayList<>();
			for (User eachUser : this.recipientsChosen) {
				boolean remove = true;
				for (Group groupDonor : this.donor.getGroups()) {
					if (eachUser.getGroups().contains(groupDonor)) {
						remove = false;
						break;
					}							
				}
				if (remove || eachUser == this.donor) {
					recipientsToRemove.add(eachUser);
				}
			}		
			removeRecipients(recipientsToRemove);
		}
	}

	public ArrayList<User> getSortedRecipientsChosen() {
		ArrayList<User> ret = new ArrayList<>(this.recipientsChosen);
		Collections.sort(ret);
		return ret;
	}

	public ArrayList<IGroupUser> getSortedRecipientsToChoose() {
		ArrayList<IGroupUser> ret = new ArrayList<>(this.recipientsToChoose);
		Collections.sort(ret);
		return ret;
	}

	/**
	 * Filters the candidates by runtime type so that groups and users can be listed separately,
	 * each sorted.
	 */
	public ArrayList<IGroupUser> getSortedRecipientGroupsToChoose() {
		ArrayList<IGroupUser> ret = new ArrayList<>();
		for (IGroupUser each : this.recipientsToChoose) {
			if (each instanceof Group) {
				ret.add(each);
			}
		}
		Collections.sort(ret);
		return ret;
	}

	public ArrayList<IGroupUser> getSortedRecipientUsersToChoose() {
		ArrayList<IGroupUser> ret = new ArrayList<>();
		for (IGroupUser each : this.recipientsToChoose) {
			if (each instanceof User) {
				ret.add(each);
			}
		}
		Collections.sort(ret);
		return ret;
	}
}
