/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.jaas.api.engines;

import com.mobi.jaas.api.ontologies.usermanagement.User;

import java.util.Optional;

/**
 * Looks up users.
 */
public interface EngineManager {

    /** @return the user with that name, if any */
    Optional<User> retrieveUser(String username);
}
