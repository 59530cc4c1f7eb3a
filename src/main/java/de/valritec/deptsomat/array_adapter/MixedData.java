package de.valritec.deptsomat.array_adapter;

/**
 * A key and value row, e.g. for the profile list.
 */
public class MixedData {
    private final String key;
    /**
     * Only the value can change; the key is fixed once the row exists.
     */
    private String value;

    public MixedData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
