/*
 * A named group with one admin and two member sets: valid members and members awaiting
 * confirmation. The admin is kept out of both sets and is added back only by getUserValidInAdmin.
 * Whether the logged user is admin is fixed at construction, and compareTo uses it to list the
 * logged user's own groups first.
 */
package de.valritec.deptsomat.application;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class Group implements IGroupUser {	

	private final String name;
	private final User userAdmin;
	private boolean isLoggedUserAdmin;
	private final HashSet<User> memberValid;
	private final HashSet<User> memberToConfirm;
	
	public Group(String name, User userAdmin, UserLogged userLogged) {
		this.name = name;
		this.userAdmin = userAdmin;
		// This is a reference comparison: the flag is set only when userLogged is the same
		// instance as the admin User.
		if (userAdmin == userLogged) {
			this.isLoggedUserAdmin = true;
		}
		this.memberValid = new HashSet<>();
		this.memberToConfirm = new HashSet<>();
	}
	
	@Override
    public String getName() {
		return this.name;
	}
	
	@Override
    public String getKey() {
		return this.name;
	}
	
	public User getUserAdmin() {
		return this.userAdmin;
	}
	
	public boolean isLoggedUserAdmin() {
		return this.isLoggedUserAdmin;
	}
	
	public HashSet<User> getUserValidInAdmin() {
		HashSet<User> ret = new HashSet<>(this.memberValid);
		ret.add(this.userAdmin);
		return ret;
	}
	
	/**
	 * Returns the live set, not a copy, so a caller's changes alter the group.
	 */
	public HashSet<User> getUserToConfirm() {
		return memberToConfirm;
	}

	public ArrayList<User> getSortedUserAllExAdmin() {
		ArrayList<User> ret = new ArrayList<>(this.memberToConfirm);
		ret.addAll(this.memberValid);
		Collections.sort(ret);
		return ret;
	}
	
	public void addUserValid(User user) {
		if (user != this.userAdmin) {
			this.memberValid.add(user);
		}		
	}
	
	public void addUserToConfirm(User user) {
		if (user != this.userAdmin) {
			this.memberToConfirm.add(user);
		}
	}

	public boolean isInUserAllExAdmin(User user) {
		if (user != null && (this.memberValid.contains(user) || this.memberToConfirm.contains(user))) {
			return true;
		}
		return false;
	}

	/**
	 * The admin and users awaiting confirmation do not count as valid members here.
	 */
	public boolean isInUserValid(User user) {
		if (this.memberValid.contains(user)) {
			return true;				
		}
		return false;
	}

	@Override
	public int compareTo(@NonNull IGroupUser another) {
		try {
			Group anotherGroup = (Group) another;
			if (isLoggedUserAdmin() && !anotherGroup.isLoggedUserAdmin()) {
				return -1;
			} else if (!isLoggedUserAdmin() && anotherGroup.isLoggedUserAdmin()) {
				return 1;
			}
		} catch (Exception e) {
			return -1;
		}
		return getName().compareToIgnoreCase(another.getName());	
	}
}
