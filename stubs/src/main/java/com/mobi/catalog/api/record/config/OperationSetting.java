/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api.record.config;

/**
 * A typed key of an {@link OperationConfig}.
 *
 * @param key the setting's name
 * @param <T> the type of its value
 */
public record OperationSetting<T>(String key) {
}
