/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.ontology.core.api.ontologies.ontologyeditor;

import com.mobi.rdf.orm.OrmFactory;

/**
 * Builds {@link OntologyRecord}s.
 */
public interface OntologyRecordFactory extends OrmFactory<OntologyRecord> {
}
