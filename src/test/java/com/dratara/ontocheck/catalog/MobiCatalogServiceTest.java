/*
 * Exercises MobiCatalogService on records added straight into a HostLauncher's Mobi. It checks
 * three things: listing every ontology record across pages, creating a record's validation dataset
 * only once, and paging and counting a validation report stored in that dataset through
 * SparqlQueries. The launcher, the service and the admin user are built once and shared by all
 * tests, so records added by one test stay visible to the others.
 */
package com.dratara.ontocheck.catalog;

import static com.dratara.ontocheck.TestHosts.turtle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratara.ontocheck.stubs.HostLauncher;
import com.dratara.ontocheck.util.SparqlQueries;
import com.mobi.jaas.api.engines.EngineManager;
import com.mobi.jaas.api.ontologies.usermanagement.User;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MobiCatalogServiceTest {

    private static HostLauncher host;
    private static MobiCatalogService catalog;
    private static User user;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the launcher take any free port for its CSDV server.
        host = new HostLauncher(0);
        catalog = host.service(MobiCatalogService.class);
        user = host.service(EngineManager.class).retrieveUser("admin").orElseThrow();
    }

    @Test
    void listOntologyRecordsReadsEveryPage() throws Exception {
        Set<Resource> added = new HashSet<>();
        // Other tests in this class add records too, so the listing is checked with containsAll
        // rather than an exact size.
        for (int i = 0; i < 120; i++) {
            added.add(host.mobi().addOntologyRecord(turtle("<https://catalog.example/ontologies/o" + i
                    + "/> a owl:Ontology ; dcterms:title \"O" + i + "\" .")));
        }
        List<Resource> listed = catalog.listOntologyRecords();
        assertTrue(listed.containsAll(added));
        // Comparing the list's size with that of its set fails if any record was returned on two
        // pages.
        assertEquals(listed.size(), new HashSet<>(listed).size());
    }

    @Test
    void validationDatasetIsCreatedOnce() throws Exception {
        Resource record = host.mobi().addOntologyRecord(turtle("<https://catalog.example/ontologies/once/> a owl:Ontology ."));
        Resource dataset = catalog.getOrCreateValidationDataset(record, user);
        // A second call must hand back the same dataset rather than create another, and the plain
        // lookup must find that same one.
        assertEquals(dataset, catalog.getOrCreateValidationDataset(record, user));
        assertEquals(dataset, catalog.findValidationDataset(record).orElseThrow());
    }

    @Test
    void failedEntityPagesAndCountAgree() throws Exception {
        Resource record = host.mobi().addOntologyRecord(turtle("<https://catalog.example/ontologies/report/> a owl:Ontology ."));
        Resource dataset = catalog.getOrCreateValidationDataset(record, user);
        StringBuilder report = new StringBuilder("@prefix sh: <http://www.w3.org/ns/shacl#> .\n");
        // (i + 1) % 2 is 1 for even i and 0 for odd i, so the inner loop runs twice or once. Six
        // even entities times two plus six odd times one gives the eighteen results.
        for (int i = 0; i < 12; i++) {
            // Two results for each even entity: twelve entities and eighteen results in all.
            for (int j = 0; j <= (i + 1) % 2; j++) {
                report.append("[] a sh:ValidationResult ; sh:focusNode <urn:e").append(i).append("> .\n");
            }
        }
        catalog.addToDataset(dataset, turtle(report.toString()));

        // The count must be 12, one per focus node, not 18, one per result.
        long count = Long.parseLong(catalog.selectFromDataset(dataset, SparqlQueries.FAILED_ENTITIES_COUNT,
                "constraintCount").orElseThrow().stringValue());
        // Pages are chosen by entity offset. With 12 entities, offset 0 must hold 10 distinct
        // entities and offset 10 the other 2. Together they must carry all 18 results.
        Model first = catalog.constructFromDataset(dataset, SparqlQueries.failedEntities(0));
        Model second = catalog.constructFromDataset(dataset, SparqlQueries.failedEntities(10));
        Set<Value> entities = new HashSet<>(first.filter(null, SHACL.FOCUS_NODE, null).objects());
        entities.addAll(second.filter(null, SHACL.FOCUS_NODE, null).objects());
        assertEquals(12, count);
        assertEquals(10, first.filter(null, SHACL.FOCUS_NODE, null).objects().size());
        assertEquals(count, entities.size());
        assertEquals(18, first.filter(null, SHACL.FOCUS_NODE, null).size()
                + second.filter(null, SHACL.FOCUS_NODE, null).size());
        // Offset 12 is past the last of the 12 entities, so this page must be empty.
        assertEquals(0, catalog.constructFromDataset(dataset, SparqlQueries.failedEntities(12)).size());
    }
}
