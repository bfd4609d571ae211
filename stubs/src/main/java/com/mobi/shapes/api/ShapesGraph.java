/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.shapes.api;

import org.eclipse.rdf4j.model.Model;

/**
 * A SHACL shapes graph's content.
 */
public interface ShapesGraph {

    /** @return the shapes graph's statements */
    Model getModel();
}
