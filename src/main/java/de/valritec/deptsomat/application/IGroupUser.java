/*
 * Common type for groups and users, so either can be offered as recipient.
 */
package de.valritec.deptsomat.application;

public interface IGroupUser extends Comparable<IGroupUser> {
	
	public final static int DESCR_GROUP = 1;
	public final static int DESCR_USER = 2;
	
	String getName();
	
	String getKey();
}
