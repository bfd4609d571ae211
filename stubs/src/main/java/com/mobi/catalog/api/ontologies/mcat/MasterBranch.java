/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api.ontologies.mcat;

import com.mobi.rdf.orm.Thing;

/**
 * The master branch of a versioned record.
 */
public interface MasterBranch extends Thing {
}
