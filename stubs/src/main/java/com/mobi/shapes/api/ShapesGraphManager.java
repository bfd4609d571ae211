/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.shapes.api;

import java.util.Optional;

import org.eclipse.rdf4j.model.Resource;

/**
 * Reads the shapes graphs of shapes graph records.
 */
public interface ShapesGraphManager {

    /** @return the shapes graph at the head of the record's master branch, if the record is a shapes graph record */
    Optional<ShapesGraph> retrieveShapesGraph(Resource recordId);
}
