/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api;

import com.mobi.catalog.api.ontologies.mcat.Record;
import com.mobi.catalog.api.record.config.RecordOperationConfig;
import com.mobi.jaas.api.ontologies.usermanagement.User;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * Finds, creates and updates catalog records.
 */
public interface RecordManager {

    /** @return one page of the catalog's records that match the parameters */
    PaginatedSearchResults<Record> findRecord(Resource catalogId, PaginatedSearchParams params,
                                              RepositoryConnection conn);

    /** Replaces the stored statements of the record with its model. */
    <T extends Record> void updateRecord(Resource catalogId, T record, RepositoryConnection conn);

    /** @return a new record of the given type, made from the config's settings */
    <T extends Record> T createRecord(User user, RecordOperationConfig config, Class<T> recordClass,
                                      RepositoryConnection conn);
}
