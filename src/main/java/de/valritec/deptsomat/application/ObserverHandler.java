/*
 * Helpers for observer maps keyed by ID that accept a null map; the map is created only on the
 * first add.
 */
package de.valritec.deptsomat.application;

import java.util.HashMap;

class ObserverHandler {

	/**
	 * Callers must keep the returned map, because a new one is created when null. Adding with an
	 * existing ID replaces that observer.
	 */
	static public HashMap<String, IObserver> addObserver(IObserver observerToAdd, String ID, HashMap<String, IObserver> observerMap) {
		if (observerMap == null) {
			observerMap = new HashMap<>();
		} 
		observerMap.put(ID, observerToAdd);
		return observerMap;
	}

	static public void removeObserver(String ID, HashMap<String, IObserver> observerMap) {
		if (observerMap != null) {		
			observerMap.remove(ID);
		}
	}

	static public void notifyOberservers(HashMap<String, IObserver> observerMap) {
		if (observerMap != null) {
			for (IObserver each : observerMap.values()) {
				each.valueChanged();
			}
		}
	}
}
