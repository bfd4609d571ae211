/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.ontology.core.api;

import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;

/**
 * An ontology's content.
 */
public interface Ontology {

    /** @return the ontology's statements */
    Model asModel();

    /** @return the IRIs the ontology declares with owl:imports */
    Set<IRI> getImportedOntologyIRIs();
}
