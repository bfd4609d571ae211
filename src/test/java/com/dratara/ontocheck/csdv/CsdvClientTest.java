/*
 * Drives CsdvClient against the CSDV server that HostLauncher runs in the same process. It covers
 * a full validation that writes its report into a validation dataset, the connection check, the
 * timeout when a status never completes, and the optional https rewrite of returned URLs. One
 * ontology record and one shapes record from the examples are loaded once for all tests.
 */
package com.dratara.ontocheck.csdv;

import static com.dratara.ontocheck.TestHosts.configure;
import static com.dratara.ontocheck.TestHosts.example;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratara.ontocheck.catalog.MobiCatalogService;
import com.dratara.ontocheck.stubs.HostLauncher;
import com.mobi.jaas.api.engines.EngineManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CsdvClientTest {

    private static HostLauncher host;
    private static CsdvClient client;
    private static Resource ontology;
    private static Resource shapes;

    @BeforeAll
    static void start() throws Exception {
        host = new HostLauncher(0);
        client = host.service(CsdvClient.class);
        ontology = host.mobi().addOntologyRecord(example("places.ttl"));
        shapes = host.mobi().addShapesGraphRecord(example("shapes.ttl"));
    }

    @BeforeEach
    void configureStandIn() throws IOException {
        // Tests change these settings, so each test starts by restoring them. The https rewrite
        // stays off because the in-process server only answers plain http. The delay is short and
        // the timeout longer, so polling is quick but still has time to finish.
        configure(host, Map.of("csdvHost", "http://localhost:" + host.csdvPort(), "csdvUpgradeHttps", "false",
                "csdvAwaitDelay", "1", "csdvAwaitTimeout", "30"));
    }

    private ValidationStatus trigger(final Resource dataset) throws IOException {
        // A null dataset is passed on as null, for tests that only inspect the returned status.
        return client.triggerValidation(ontology.stringValue(), List.of(shapes.stringValue()),
                dataset == null ? null : dataset.stringValue());
    }

    @Test
    void validationWritesTheReportIntoTheDataset() throws Exception {
        MobiCatalogService catalog = host.service(MobiCatalogService.class);
        Resource dataset = catalog.getOrCreateValidationDataset(ontology,
                host.service(EngineManager.class).retrieveUser("admin").orElseThrow());
        ValidationStatus status = trigger(dataset);
        assertTrue(client.awaitValidation(status, ontology.stringValue()).isComplete());
        assertTrue(catalog.getDatasetContents(dataset).contains(null, RDF.TYPE, SHACL.VALIDATION_RESULT));
        // Deleting the status removes the job from the server's job map.
        client.clearStatus(status, ontology.stringValue());
    }

    @Test
    void unreachableServerFailsTheConnectionCheck() throws Exception {
        client.validateConnection();
        // Nothing is expected to listen on localhost port 1, so the check must then throw
        // IOException.
        configure(host, Map.of("csdvHost", "http://localhost:1"));
        assertThrows(IOException.class, client::validateConnection);
    }

    @Test
    void statusThatNeverCompletesTimesOut() throws Exception {
        configure(host, Map.of("csdvAwaitTimeout", "1"));
        ValidationStatus status = new ValidationStatus();
        // The in-process server answers 404 with no body for a key it never issued, so the status
        // never becomes complete. With the timeout at 1, the wait must end in TimeoutException.
        status.setStatus("http://localhost:" + host.csdvPort() + "/requests/unknown");
        assertThrows(TimeoutException.class, () -> client.awaitValidation(status, ontology.stringValue()));
    }

    @Test
    void statusUrlsAreUpgradedOnlyWhenConfigured() throws Exception {
        // The first trigger runs with the rewrite off, as set before each test, so the server's
        // http URL comes back unchanged. After enabling it, both the status and data URLs must
        // start with https.
        assertTrue(trigger(null).getStatus().startsWith("http://"));
        configure(host, Map.of("csdvUpgradeHttps", "true"));
        ValidationStatus upgraded = trigger(null);
        assertTrue(upgraded.getStatus().startsWith("https://") && upgraded.getData().startsWith("https://"));
    }
}
