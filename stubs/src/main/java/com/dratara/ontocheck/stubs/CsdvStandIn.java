/*
 * Stand-in for CSDV, the SHACL validation server OntoCheck drives over HTTP (no registry serves
 * it). It answers the calls CsdvClient makes, validates with RDF4J's SHACL engine and writes the
 * report into the reporter's dataset through the Mobi stand-in in the same process. Its URLs are
 * plain http, so OntoCheck must run with csdvUpgradeHttps false to use it.
 */
package com.dratara.ontocheck.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mobi.dataset.api.DatasetConnection;
import com.mobi.dataset.api.DatasetManager;
import com.mobi.ontology.core.api.Ontology;
import com.mobi.ontology.core.api.OntologyManager;
import com.mobi.shapes.api.ShapesGraph;
import com.mobi.shapes.api.ShapesGraphManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.eclipse.rdf4j.sail.shacl.ShaclValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP server for {@code /requests}: GET lists the jobs, POST starts one, and GET and DELETE
 * of a job's status URL read and remove it.
 */
public class CsdvStandIn {

    private static final Logger logger = LoggerFactory.getLogger(CsdvStandIn.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String REQUESTS = "/requests";

    private final ValueFactory vf = SimpleValueFactory.getInstance();
    private final Map<String, ObjectNode> jobs = new ConcurrentHashMap<>();
    private final ExecutorService validations = Executors.newCachedThreadPool();
    private final OntologyManager ontologies;
    private final ShapesGraphManager shapesGraphs;
    private final DatasetManager datasets;
    private final HttpServer server;

    /**
     * Starts the server on the loopback address.
     *
     * @param port the port, or 0 for any free one
     */
    public CsdvStandIn(final int port, final OntologyManager ontologies, final ShapesGraphManager shapesGraphs,
                       final DatasetManager datasets) throws IOException {
        this.ontologies = ontologies;
        this.shapesGraphs = shapesGraphs;
        this.datasets = datasets;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(REQUESTS, this::handle);
        server.start();
        logger.info("CSDV stand-in listening on port {}", port());
    }

    /** @return the port it listens on */
    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals(REQUESTS) && method.equals("GET")) {
            send(exchange, 200, MAPPER.valueToTree(jobs.keySet()));
        } else if (path.equals(REQUESTS) && method.equals("POST")) {
            send(exchange, 201, start(MAPPER.readTree(exchange.getRequestBody())));
        } else {
            String key = path.substring(path.lastIndexOf('/') + 1);
            ObjectNode job = method.equals("DELETE") ? jobs.remove(key) : jobs.get(key);
            send(exchange, job == null ? 404 : 200, job);
        }
    }

    private ObjectNode start(final JsonNode request) {
        String key = UUID.randomUUID().toString();
        String status = "http://localhost:" + port() + REQUESTS + "/" + key;
        ObjectNode job = MAPPER.createObjectNode()
                .put("key", key)
                .put("status", status)
                .put("data", status + "/data")
                .put("complete", false);
        jobs.put(key, job);
        validations.submit(() -> {
            try {
                validate(request);
                synchronized (job) {
                    job.put("complete", true);
                }
            } catch (RuntimeException e) {
                logger.error("CSDV stand-in job {} failed", key, e);
            }
        });
        return job;
    }

    /** Validates the data source's ontology against the union of the shapes graphs and writes the report. */
    private void validate(final JsonNode request) {
        SailRepository shapes = new SailRepository(new MemoryStore());
        SailRepository data = new SailRepository(new MemoryStore());
        Model report;
        try (RepositoryConnection shapesConn = shapes.getConnection();
             RepositoryConnection dataConn = data.getConnection()) {
            for (JsonNode entry : request.path("shacl")) {
                String record = entry.path("config").path("shape_record").asText();
                shapesConn.add(shapesGraphs.retrieveShapesGraph(vf.createIRI(record)).map(ShapesGraph::getModel)
                        .orElseThrow(() -> new IllegalArgumentException("No shapes graph record " + record)),
                        RDF4J.SHACL_SHAPE_GRAPH);
            }
            for (JsonNode source : request.path("dataSources")) {
                String record = source.path("config").path("recordId").asText();
                dataConn.add(ontologies.retrieveOntology(vf.createIRI(record)).map(Ontology::asModel)
                        .orElseThrow(() -> new IllegalArgumentException("No ontology record " + record)));
            }
            report = ShaclValidator.validate(data.getSail(), shapes.getSail()).asModel();
        } finally {
            shapes.shutDown();
            data.shutDown();
        }
        for (JsonNode reporter : request.path("reporters")) {
            JsonNode config = reporter.path("config");
            try (DatasetConnection conn = datasets.getConnection(vf.createIRI(config.path("dataset").asText()))) {
                if (config.path("overwrite").asBoolean()) {
                    conn.clear();
                }
                conn.add(report);
            }
        }
    }

    private static void send(final HttpExchange exchange, final int status, final JsonNode body) throws IOException {
        byte[] bytes = new byte[0];
        if (body != null) {
            // A job's node is also written by its validation thread.
            synchronized (body) {
                bytes = MAPPER.writeValueAsBytes(body);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
