/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api.ontologies.mcat;

import com.mobi.rdf.orm.OrmFactory;

/**
 * Builds {@link Record}s.
 */
public interface RecordFactory extends OrmFactory<Record> {
}
