/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.dataset.api;

import com.mobi.jaas.api.ontologies.usermanagement.User;

import org.eclipse.rdf4j.model.Resource;

/**
 * Reaches and removes the datasets of dataset records.
 */
public interface DatasetManager {

    /** @return a connection to the dataset of the record */
    DatasetConnection getConnection(Resource datasetRecord);

    /** Removes every statement of the record's dataset. */
    void safeClearDataset(Resource datasetRecord);

    /** Removes the record's dataset and the record. */
    void safeDeleteDataset(Resource datasetRecord, User user);
}
