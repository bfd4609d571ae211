/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api;

import com.mobi.rdf.orm.OrmFactory;
import com.mobi.rdf.orm.Thing;

import java.util.Optional;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * Reads things from a repository.
 */
public interface ThingManager {

    /** @return the thing, or empty when the repository holds no statement about it */
    <T extends Thing> Optional<T> optObject(Resource id, OrmFactory<T> factory, RepositoryConnection conn);

    /**
     * @return the thing
     * @throws IllegalArgumentException when the repository holds no statement about it
     */
    <T extends Thing> T getExpectedObject(Resource id, OrmFactory<T> factory, RepositoryConnection conn);
}
