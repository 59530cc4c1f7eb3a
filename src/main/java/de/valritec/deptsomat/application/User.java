/*
 * Holds a user's name, username, mobile number and group memberships, and tells registered
 * observers when one of those fields really changes. Each setter compares the new value with the
 * stored one and calls ObserverHandler.notifyOberservers with that field's observer map only on a
 * difference. First and last name share one map because getName combines them. Getters turn a null
 * field into "" and store it. Observer maps start as null and are built through
 * ObserverHandler.addObserver, whose return value replaces the field.
 */
package de.valritec.deptsomat.application;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;

public class User implements IGroupUser{
    private String firstName;
    private String lastName;
    private String username;
    private String mobileNumber;
    private HashSet<Group> groups;

    private HashMap<String, IObserver> usernameObservers;
    private HashMap<String, IObserver> fullNameObservers;
    private HashMap<String, IObserver> mobileNumberObservers;

    void setUsername(String username){
        // The argument must not be null, since equals is called on it; a still-null field compares
        // unequal, so the first real set always notifies.
        if(!username.equals(this.username)) {
            this.username = username;
            ObserverHandler.notifyOberservers(usernameObservers);
        }
    }

    public String getUsername(){
        // Stores "" rather than only returning it, so after this call setUsername("") no longer
        // counts as a change and sends no notification.
        if(this.username == null)
            this.username = "";
        return this.username;
    }

    void setFirstName(String firstName){
        if(!firstName.equals(this.firstName)) {
            this.firstName = firstName;
            ObserverHandler.notifyOberservers(fullNameObservers);
        }
    }

    public String getFirstName(){
        if(this.firstName == null)
            this.firstName = "";
        return this.firstName;
    }

    void setLastName(String lastName){
        if(!lastName.equals(this.lastName)) {
            this.lastName = lastName;
            ObserverHandler.notifyOberservers(fullNameObservers);
        }
    }

    /**
     * Private: outside code sees the last name only through getName.
     */
    private String getLastName(){
        if(this.lastName == null)
            this.lastName = "";
        return this.lastName;
    }

    @Override
    public String getName(){
        // Always inserts the space, so a first name "A" with no last name gives "A " with a
        // trailing space.
        return getFirstName() + " " + getLastName();
    }

    @Override
    public String getKey() {
        // Returns the raw field, so unlike getUsername this can be null.
        return username;
    }

    void setMobileNumber(String mobileNumber){
        if(!mobileNumber.equals(this.mobileNumber)) {
            this.mobileNumber = mobileNumber;
            ObserverHandler.notifyOberservers(mobileNumberObservers);
        }
    }

    public String getMobileNumber(){
        if(this.mobileNumber == null)
            this.mobileNumber = "";
        return this.mobileNumber;
    }

    void addGroup(Group group){
        if(this.groups == null)
            this.groups = new HashSet<>();
        // The set is created on the first add; duplicates collapse according to Group's equals and
        // hashCode.
        this.groups.add(group);
    }

    /**
     * Forgets the groups, so that a refresh of the groups drops those the user left.
     */
    void clearGroups(){
        // Setting null rather than clearing lets getGroups return an empty set, and the next
        // addGroup builds a fresh one.
        this.groups = null;
    }

    public HashSet<Group> getGroups(){
        // Returns a new set on every call, so callers cannot add to or remove from the user's
        // memberships; the Group objects inside are still shared.
        return this.groups != null
                ? new HashSet<>(this.groups)
                : new HashSet<Group>();
    }

    public void addUsernameObserver(IObserver observer, String ID){
        // The result must be assigned back because the map may be created on this first add.
        this.usernameObservers = ObserverHandler.addObserver(observer, ID, this.usernameObservers);
    }

    public void removeUsernameObserver(String ID){
        ObserverHandler.removeObserver(ID, this.usernameObservers);
    }

    public void addFullNameObserver(IObserver observer, String ID){
        this.fullNameObservers = ObserverHandler.addObserver(observer, ID, this.fullNameObservers);
    }

    public void removeFullNameObserver(String ID){
        ObserverHandler.removeObserver(ID, this.fullNameObservers);
    }

    public void addMobileNumberObserver(IObserver observer, String ID){
        this.mobileNumberObservers = ObserverHandler.addObserver(observer, ID, this.mobileNumberObservers);
    }

    public void removeMobileNumberObserver(String ID){
        ObserverHandler.removeObserver(ID, this.mobileNumberObservers);
    }

    @Override
    public int compareTo(@NonNull IGroupUser another) {
        // Orders by full name only, so two users with the same name compare as 0 even when their
        // usernames differ.
        return getName().compareTo(another.getName());
    }
}
