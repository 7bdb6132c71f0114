package com.melvario.btcom.settings;

/**
 * A preference's key string, its value type and the value read when nothing is stored. The
 * constants live in {@link PrefKeys}; keys are compared by identity.
 */
public final class PrefKey {

    private final String key;
    private final Class<?> type;
    private final Object defaultValue;

    /**
     * Nothing here checks that defaultValue is an instance of type.
     */
    public PrefKey(String key, Class<?> type, Object defaultValue) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public Class<?> getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

}
