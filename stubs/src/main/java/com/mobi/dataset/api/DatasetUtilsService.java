/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.dataset.api;

import org.eclipse.rdf4j.model.Resource;

/**
 * Reaches datasets by their own IRI.
 */
public interface DatasetUtilsService {

    /** @return a connection to the dataset in the named repository */
    DatasetConnection getConnection(Resource dataset, String repositoryId);
}
