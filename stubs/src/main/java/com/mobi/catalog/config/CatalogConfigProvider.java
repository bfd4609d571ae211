/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.config;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.repository.Repository;

/**
 * Names the repository that holds the catalog and the local catalog in it.
 */
public interface CatalogConfigProvider {

    /** @return the system repository */
    Repository getRepository();

    /** @return the IRI of the local catalog */
    IRI getLocalCatalogIRI();
}
