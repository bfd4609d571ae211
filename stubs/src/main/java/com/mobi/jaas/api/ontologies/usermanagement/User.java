/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.jaas.api.ontologies.usermanagement;

import com.mobi.rdf.orm.Thing;

import java.util.Optional;

import org.eclipse.rdf4j.model.Literal;

/**
 * A Mobi user.
 */
public interface User extends Thing {

    /** @return the user's name */
    Optional<Literal> getUsername();
}
