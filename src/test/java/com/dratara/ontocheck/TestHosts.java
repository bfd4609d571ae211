/*
 * Helpers shared by the tests. They parse Turtle, given inline or read from the examples folder,
 * into RDF4J models. They also change OntoCheck's configuration through the ConfigurationAdmin
 * that a HostLauncher registers, so a change reaches components the way an administrator's would.
 */
package com.dratara.ontocheck;

import com.dratara.ontocheck.config.OntocheckValidationConfig;
import com.dratara.ontocheck.stubs.HostLauncher;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Test data and configuration through the host stand-in's ConfigurationAdmin.
 */
public final class TestHosts {

    private TestHosts() {
    }

    /** @return the Turtle text as a model */
    public static Model turtle(final String text) throws IOException {
        // The owl, dcterms and rdfs prefixes are prepended, so test snippets can use them without
        // declaring them.
        return Rio.parse(new StringReader("@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
                + "@prefix dcterms: <http://purl.org/dc/terms/> .\n@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
                + text), "", RDFFormat.TURTLE);
    }

    /** @return the example Turtle file as a model */
    public static Model example(final String name) throws IOException {
        // The path is relative to the working directory, so these tests run from the folder that
        // holds examples.
        try (InputStream in = Files.newInputStream(Path.of("examples", name))) {
            return Rio.parse(in, "", RDFFormat.TURTLE);
        }
    }

    /** Updates the OntoCheck configuration, as an administrator would. */
    public static void configure(final HostLauncher host, final Map<String, Object> values) throws IOException {
        Configuration configuration = host.service(ConfigurationAdmin.class)
                .getConfiguration(OntocheckValidationConfig.PID, "?");
        // Stored properties are kept and only the given keys are overwritten, so a test can change
        // one setting and keep the rest. With nothing stored yet, an empty table starts the merge.
        Dictionary<String, Object> properties = Optional.ofNullable(configuration.getProperties())
                .orElseGet(Hashtable::new);
        values.forEach(properties::put);
        // The update call is what passes the merged values to the modified method of each
        // component under this PID.
        configuration.update(properties);
    }
}
