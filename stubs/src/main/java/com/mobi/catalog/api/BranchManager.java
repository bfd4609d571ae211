/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api;

import com.mobi.catalog.api.ontologies.mcat.MasterBranch;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * Reads the branches of versioned records.
 */
public interface BranchManager {

    /** @return the master branch of the record */
    MasterBranch getMasterBranch(Resource catalogId, Resource recordId, RepositoryConnection conn);
}
