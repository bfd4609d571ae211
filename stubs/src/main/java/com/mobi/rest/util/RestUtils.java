/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.rest.util;

import com.mobi.jaas.api.engines.EngineManager;
import com.mobi.jaas.api.ontologies.usermanagement.User;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

/**
 * Helpers of Mobi's REST resources.
 */
public final class RestUtils {

    /** The user that every request acts as: sign-in is not part of the stand-in. */
    private static final String STAND_IN_USER = "admin";

    private RestUtils() {
    }

    /**
     * @return the user the request acts as
     * @throws IllegalStateException when the engine manager holds no such user
     */
    public static User getActiveUser(HttpServletRequest request, EngineManager engineManager) {
        return engineManager.retrieveUser(STAND_IN_USER)
                .orElseThrow(() -> new IllegalStateException("No user " + STAND_IN_USER));
    }

    /** @return the model as a JSON-LD string */
    public static String modelToJsonld(Model model) {
        StringWriter out = new StringWriter();
        Rio.write(model, out, RDFFormat.JSONLD);
        return out.toString();
    }
}
