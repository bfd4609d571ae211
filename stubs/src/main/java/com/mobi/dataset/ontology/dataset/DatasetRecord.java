/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.dataset.ontology.dataset;

import com.mobi.catalog.api.ontologies.mcat.Record;

/**
 * A record that manages a dataset.
 */
public interface DatasetRecord extends Record {
}
