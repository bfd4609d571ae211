/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.dataset.api;

import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * A connection whose reads and writes stay within one dataset.
 */
public interface DatasetConnection extends RepositoryConnection {
}
