/*
 * Exercises OntocheckController's REST endpoints over real HTTP, on a server the HostLauncher
 * starts with two ontology records and one shapes record from the examples. The tests run in
 * @Order sequence and share one host, so each depends on state that earlier ones leave. That state
 * is the configuration set in start and the first test, the default shape records set in the
 * second, and the reports the second writes and then clears. A setting a test changes for its own
 * case, such as pool size, timeout or CSDV host, is set back to a workable value before the test
 * ends.
 */
package com.dratara.ontocheck.rest;

import static com.dratara.ontocheck.TestHosts.example;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratara.ontocheck.catalog.MobiCatalogService;
import com.dratara.ontocheck.config.OntocheckValidationConfig;
import com.dratara.ontocheck.stubs.HostLauncher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The REST jobs over HTTP, on the host stand-in's wiring, in order: the later ones validate again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OntocheckControllerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static HostLauncher host;
    private static String base;
    private static Resource people;
    private static Resource places;
    private static Resource shapes;

    @BeforeAll
    static void start() throws Exception {
        host = new HostLauncher(0);
        people = host.mobi().addOntologyRecord(example("people.ttl"));
        places = host.mobi().addOntologyRecord(example("places.ttl"));
        shapes = host.mobi().addShapesGraphRecord(example("shapes.ttl"));
        base = "http://localhost:" + host.serve(0);
        // The configuration is set through the REST endpoint itself. It points OntoCheck at the
        // in-process CSDV, turns off the https rewrite that would break its plain http URLs, and
        // shortens the poll delay.
        assertEquals(200, put("{\"csdv_host\": \"http://localhost:" + host.csdvPort()
                + "\", \"csdv_upgrade_https\": false, \"csdv_await_delay\": 1}").statusCode());
    }

    private static HttpResponse<String> send(final String method, final String path, final String json)
            throws Exception {
        // A null json sends an empty body. Every request carries a JSON content type, GETs and
        // DELETEs included.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(json));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(final String path) throws Exception {
        return send("GET", "/mobirest/ontocheck/" + path, null);
    }

    private static HttpResponse<String> put(final String json) throws Exception {
        return send("PUT", "/mobirest/ontocheck/ontocheck-config", json);
    }

    private static String encode(final Resource record) {
        return URLEncoder.encode(record.stringValue(), StandardCharsets.UTF_8);
    }

    private static void awaitValidations() throws Exception {
        // Polls until no validation is running, at most 60 checks 500 ms apart, which is about
        // thirty seconds. It returns quietly if that runs out, so the assertions that follow are
        // what fail when work is still running.
        for (int i = 0; i < 60 && MAPPER.readTree(get("executing_validations").body()).size() > 0; i++) {
            Thread.sleep(500);
        }
    }

    private static String recordValue(final Resource record, final String property) {
        MobiCatalogService catalog = host.service(MobiCatalogService.class);
        // Reads a sem-ops property that validation writes onto the catalog record, or gives null
        // when the record lacks it.
        return catalog.getRecord(record).orElseThrow()
                .getProperty(catalog.getValueFactory().createIRI("http://www.dratara.com/sem-ops#" + property))
                .map(Value::stringValue).orElse(null);
    }

    @Test
    @Order(1)
    void configUpdatesAreCheckedPersistedAndApplied() throws Exception {
        // The string "2" is accepted and read back as the number 2. The masked password value must
        // not replace the stored mobiPassword, which keeps its earlier value.
        assertEquals(200, put("{\"csdv_await_delay\": \"2\", \"mobi_password\": \"********\"}").statusCode());
        assertEquals(2, MAPPER.readTree(get("ontocheck-config").body()).get("csdv_await_delay").asInt());
        assertEquals("admin", host.service(ConfigurationAdmin.class)
                .getConfiguration(OntocheckValidationConfig.PID, "?").getProperties().get("mobiPassword"));
        // An unknown key and a host that is not http are both rejected with 400.
        assertEquals(400, put("{\"csdv_wait\": 1}").statusCode());
        assertEquals(400, put("{\"csdv_host\": \"ftp://localhost\"}").statusCode());
        // Dividing by 200 accepts any status from 200 to 399. This also puts the delay back to 1
        // for later tests.
        assertEquals(1, put("{\"csdv_await_delay\": 1}").statusCode() / 200);
    }

    @Test
    @Order(2)
    void validationRatesRecordsAndKeepsReports() throws Exception {
        // No default shape records are configured yet, so validating every record is refused. Once
        // they are set, the same call is accepted with 202.
        assertEquals(400, send("POST", "/mobirest/ontocheck/validate", null).statusCode());
        put("{\"default_shape_records\": \"" + shapes + "\"}");
        assertEquals(202, send("POST", "/mobirest/ontocheck/validate", null).statusCode());
        // The 202 comes back while both ontology records are still listed as running, so
        // validation goes on in the background.
        assertEquals(2, MAPPER.readTree(get("executing_validations").body()).size());
        awaitValidations();

        // The expected ratings follow from the example files: people gets 3 stars and places 1.
        assertEquals("success", recordValue(people, "validationStatus"));
        assertEquals("3", recordValue(people, "starRating"));
        assertEquals("1", recordValue(places, "starRating"));
        assertEquals(2, MAPPER.readTree(get("validation-activities").body()).size());
        JsonNode ratings = MAPPER.readTree(get("ratings").body());
        assertEquals(2, ratings.size());
        // A rating's validation_report field holds a path on this same server, which is fetched as
        // it stands.
        HttpResponse<String> report = send("GET", ratings.get(0).get("validation_report").asText(), null);
        assertTrue(report.body().contains("http://www.w3.org/ns/shacl#ValidationReport"));
        // Places has no title, and two of its classes no label.
        assertEquals("3", get("failed-entities/count/" + encode(places)).body());
        // Places has 3 failed entities, so offset 2 still leaves at least one, and the page must
        // contain a ValidationResult.
        JsonNode failures = MAPPER.readTree(get("failed-entities/" + encode(places) + "?offset=2").body());
        assertTrue(failures.isArray() && failures.toString().contains("ValidationResult"));

        // Clearing keeps both datasets but empties them, so the count drops to 0. Deleting then
        // removes the two datasets, after which the report gives 404 and the failure list is
        // empty.
        assertEquals("Cleared 2 validation report dataset(s)",
                send("DELETE", "/mobirest/ontocheck/validation_report?delete_dataset=false", null).body());
        assertEquals("0", get("failed-entities/count/" + encode(places)).body());
        assertEquals("Deleted 2 validation report dataset(s)",
                send("DELETE", "/mobirest/ontocheck/validation_report?delete_dataset=true", null).body());
        assertEquals(404, get("validation_report/" + encode(places)).statusCode());
        assertEquals("[]", get("failed-entities/" + encode(places)).body());
        // A record id that is not an IRI gives 400, as opposed to the 404 for a well-formed record
        // that has no report.
        assertEquals(400, get("validation_report/not-an-iri").statusCode());
    }

    @Test
    @Order(3)
    void specificValidationRejectsBadRequestsAndCancelsQueuedOnes() throws Exception {
        String specific = "/mobirest/ontocheck/validate/specific";
        // An empty ontology list and an id that is not an IRI are both rejected before any job
        // starts.
        assertEquals(400, send("POST", specific, "{\"ontology_records\": []}").statusCode());
        assertEquals(400, send("POST", specific, "{\"ontology_records\": [\"not an iri\"], \"shacl_records\": [\""
                + shapes + "\"]}").statusCode());
        // With one worker thread, one of the two records runs and the other waits, so cancelling
        // must find exactly one pending job. The pool is set back to 10 afterwards.
        put("{\"csdv_thread_pool_size\": 1}");
        assertEquals(202, send("POST", specific, "{\"ontology_records\": [\"" + people + "\", \"" + places
                + "\"], \"shacl_records\": [\"" + shapes + "\"]}").statusCode());
        assertEquals("Cancelled 1 pending validation job(s)",
                send("DELETE", "/mobirest/ontocheck/validation-thread", null).body());
        awaitValidations();
        put("{\"csdv_thread_pool_size\": 10}");
    }

    @Test
    @Order(4)
    void failedValidationIsRecordedOnTheRecord() throws Exception {
        // A fresh record from people.ttl keeps this test's status apart from the people record
        // validated earlier.
        Resource broken = host.mobi().addOntologyRecord(example("people.ttl"));
        put("{\"csdv_await_timeout\": 1}");
        // The shapes IRI names no record, so the job fails. A timeout of 1 keeps the wait short,
        // and 120 is set back afterwards. The record must end up marked failed and without a star
        // rating.
        send("POST", "/mobirest/ontocheck/validate/specific", "{\"ontology_records\": [\"" + broken
                + "\"], \"shacl_records\": [\"urn:no-such-shapes\"]}");
        awaitValidations();
        put("{\"csdv_await_timeout\": 120}");
        assertEquals("failed", recordValue(broken, "validationStatus"));
        assertEquals(null, recordValue(broken, "starRating"));
    }

    @Test
    @Order(5)
    void healthCheckReportsAnUnreachableCsdv() throws Exception {
        // With CSDV pointed at port 1, the health check must answer 503 while still reporting Mobi
        // ok. The working host is restored before the assertions run, so later use of the shared
        // host does not depend on them passing.
        assertEquals(200, get("health-check").statusCode());
        put("{\"csdv_host\": \"http://localhost:1\"}");
        HttpResponse<String> down = get("health-check");
        put("{\"csdv_host\": \"http://localhost:" + host.csdvPort() + "\"}");
        assertEquals(503, down.statusCode());
        assertTrue(down.body().contains("\"mobi\":\"ok\""));
    }

    @Test
    @Order(6)
    void webRoutesServeThePage() throws Exception {
        // A route under /ontocheck gets the page, while a missing script gets 404. Which one a
        // path gets depends on what the registered ServletContextHelper's getResource returns for
        // it.
        HttpResponse<String> page = send("GET", "/ontocheck/some/route", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<title>OntoCheck</title>"));
        assertEquals(404, send("GET", "/ontocheck/missing.js", null).statusCode());
    }
}
