/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.dataset.api.record.config;

import com.mobi.catalog.api.record.config.OperationSetting;
import com.mobi.dataset.api.builder.OntologyIdentifier;

import java.util.Set;

/**
 * Settings for creating a dataset record.
 */
public final class DatasetRecordCreateSettings {
    public static final OperationSetting<String> DATASET = new OperationSetting<>("dataset");
    public static final OperationSetting<String> REPOSITORY_ID = new OperationSetting<>("repositoryId");
    public static final OperationSetting<Set<OntologyIdentifier>> ONTOLOGIES = new OperationSetting<>("ontologies");

    private DatasetRecordCreateSettings() {
    }
}
