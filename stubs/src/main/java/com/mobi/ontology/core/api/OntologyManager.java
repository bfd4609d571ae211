/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.ontology.core.api;

import java.util.Optional;

import org.eclipse.rdf4j.model.Resource;

/**
 * Reads the ontologies of ontology records.
 */
public interface OntologyManager {

    /** @return the ontology at the head of the record's master branch, if the record is an ontology record */
    Optional<Ontology> retrieveOntology(Resource recordId);
}
