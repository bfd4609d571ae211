/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api.record.config;

/**
 * The settings of a record operation.
 */
public interface RecordOperationConfig {

    /** Sets a value and returns this config. */
    <T> RecordOperationConfig set(OperationSetting<T> setting, T value);

    /** @return the value set, or null */
    <T> T get(OperationSetting<T> setting);
}
