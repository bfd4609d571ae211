/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api;

import com.mobi.catalog.api.ontologies.mcat.MasterBranch;

import org.eclipse.rdf4j.model.Resource;

/**
 * Reads the commits of branches.
 */
public interface CommitManager {

    /** @return the head commit of the branch */
    Resource getHeadCommitIRI(MasterBranch branch);
}
