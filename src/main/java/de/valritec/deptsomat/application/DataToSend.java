/*
 * String-keyed request parameters that DeptsInserter fills and hands to Model.
 */
package de.valritec.deptsomat.application;

import java.util.HashMap;

public class DataToSend extends HashMap<String, String> {

    DataToSend() {
        super();
    }
}
