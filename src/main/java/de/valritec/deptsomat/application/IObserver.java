/*
 * Notified without details, so observers must query the changed state themselves.
 */
package de.valritec.deptsomat.application;

public interface IObserver {
	
	void valueChanged();
}
