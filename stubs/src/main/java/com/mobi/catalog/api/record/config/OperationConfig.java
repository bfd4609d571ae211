/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api.record.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings held by key.
 */
public class OperationConfig implements RecordOperationConfig {

    private final Map<OperationSetting<?>, Object> values = new HashMap<>();

    @Override
    public <T> OperationConfig set(OperationSetting<T> setting, T value) {
        values.put(setting, value);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(OperationSetting<T> setting) {
        return (T) values.get(setting);
    }
}
