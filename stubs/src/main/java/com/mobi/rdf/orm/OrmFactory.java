/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.rdf.orm;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;

/**
 * Builds a typed {@link Thing} over existing statements.
 *
 * @param <T> the type built
 */
public interface OrmFactory<T extends Thing> {

    /** @return the thing for the resource, over the given statements */
    T getExisting(Resource resource, Model model);
}
