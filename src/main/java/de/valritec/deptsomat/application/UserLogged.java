/*
 * Extends User with the logged-in user's push registration id and a flag saying the password must
 * be updated; neither setter notifies observers.
 */
package de.valritec.deptsomat.application;

/*
 * Class for representing the logged in user in the application.
 */
public class UserLogged extends User{
    private String gcmRegId;
    private boolean updatePwRequired;

    public void setGcmRegId(String gcmRegId){
        // The argument must not be null because equals is called on it.
        if(!gcmRegId.equals(this.gcmRegId)) {
            this.gcmRegId = gcmRegId;
        }
    }

    public String getGcmRegId(){
        // Unlike the User getters, the "" is returned but not stored.
        return (this.gcmRegId == null) ? "" : this.gcmRegId;
    }

    public void setUpdatePwRequired(boolean updatePwRequired){
        if(updatePwRequired != this.updatePwRequired) {
            this.updatePwRequired = updatePwRequired;
        }
    }

    public boolean getUpdatePwRequired(){
        return this.updatePwRequired;
    }
}
