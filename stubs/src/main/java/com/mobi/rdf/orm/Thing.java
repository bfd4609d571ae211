/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.rdf.orm;

import java.util.Optional;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;

/**
 * A resource backed by the model of its statements.
 */
public interface Thing {

    /** @return the resource this thing describes */
    Resource getResource();

    /** @return the statements about this thing */
    Model getModel();

    /** @return one value of the predicate, if any */
    Optional<Value> getProperty(IRI predicate);

    /**
     * Replaces every value of the predicate with the given one.
     *
     * @return true when the model changed
     */
    boolean setProperty(Value value, IRI predicate);
}
