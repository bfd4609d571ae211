/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api.ontologies.mcat;

import com.mobi.rdf.orm.Thing;

/**
 * A catalog record.
 */
public interface Record extends Thing {
}
