/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.ontology.core.api.ontologies.ontologyeditor;

import com.mobi.catalog.api.ontologies.mcat.Record;

/**
 * A record that versions an ontology.
 */
public interface OntologyRecord extends Record {
}
