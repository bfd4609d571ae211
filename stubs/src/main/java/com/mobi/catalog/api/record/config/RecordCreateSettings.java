/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api.record.config;

import com.mobi.jaas.api.ontologies.usermanagement.User;

import java.util.Set;

/**
 * Settings for creating any record.
 */
public final class RecordCreateSettings {
    public static final OperationSetting<String> CATALOG_ID = new OperationSetting<>("catalogId");
    public static final OperationSetting<String> RECORD_TITLE = new OperationSetting<>("title");
    public static final OperationSetting<String> RECORD_DESCRIPTION = new OperationSetting<>("description");
    public static final OperationSetting<Set<String>> RECORD_KEYWORDS = new OperationSetting<>("keywords");
    public static final OperationSetting<Set<User>> RECORD_PUBLISHERS = new OperationSetting<>("publishers");

    private RecordCreateSettings() {
    }
}
