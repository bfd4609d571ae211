/*
 * Rates an ontology from one to five stars by running a ladder of checks in which each step is
 * tried only when the previous one granted its full level. Failed node shapes are found by merging
 * the ontology, the SHACL report and the shapes into one model and querying it; that set and the
 * entity IRIs feed the two-star check. Import lists, system ontologies and system-wide counts come
 * from the catalog service. The ontology IRI is resolved over HTTP with a client that exists
 * between activate and deactivate. Every SPARQL query over a local model runs in a throwaway
 * in-memory repository built by the query helper.
 */
package com.dratara.ontocheck.star;

import com.dratara.ontocheck.catalog.MobiCatalogService;
import com.dratara.ontocheck.util.SparqlQueries;
import com.dratara.ontocheck.util.Vocab;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates a star rating for an ontology. Catalog data comes from
 * {@link MobiCatalogService}; model queries run against a local
 * in-memory repository.
 *
 * <pre>
 *   1 star  — Starting point; critical shape failures or IRI mismatches keep it here.
 *   2 stars — No OntologyShape/EntityShape failures, and all listed ontology,
 *             datatype property and object property IRIs follow the scheme
 *             {@code https://catalog.example/(shapes|datasets|ontologies|vocabularies)/...}
 *   3 stars — PLUS: imports a system ontology, or any Common Core Ontology
 *             (CCO Mid level).
 *   4 stars — PLUS: the ontology IRI answers an HTTP GET with a 2xx status.
 *   5 stars — PLUS: imported by another system ontology, and linked to a dataset.
 * </pre>
 */
@Component(service = StarRatingCalculator.class, immediate = true)
public class StarRatingCalculator {

    private static final Logger logger = LoggerFactory.getLogger(StarRatingCalculator.class);

    private static final Pattern ONTOLOGY_HUB_IRI =
            Pattern.compile("^https://catalog\\.example/"
                    + "(shapes|datasets|ontologies|vocabularies)"
                    + "(/[a-zA-Z0-9]+(/[a-zA-Z0-9]+(/[a-zA-Z0-9]+)?)?)?"
                    + "[/#][a-zA-Z0-9]*$");

    /**
     * Applied separately to the connect, pool-lease and socket-read timeouts, so a single request
     * can wait longer than ten seconds overall.
     */
    private static final int IRI_RESOLVE_TIMEOUT_MS = 10_000;

    /**
     * Injected by the OSGi runtime and used for the ontology model, its imports, the system
     * ontology list and the system-wide counts.
     */
    @Reference
    MobiCatalogService catalog;

    /**
     * Null until activation; the four-star check needs it, so calculate must only run while the
     * component is active.
     */
    private CloseableHttpClient httpClient;

    @Activate
    void activate() {
        httpClient = HttpClients.createDefault();
    }

    @Deactivate
    void deactivate() {
        // Guards against a deactivation that happens without a prior successful activation.
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                // A close failure is only logged so that deactivation still finishes.
                logger.warn("Issue closing the ontology IRI resolution HTTP client", e);
            }
        }
    }

    /**
     * Calculates the star rating for the given ontology.
     *
     * @param ontologyRecord the ontology record resource
     * @param reportModel    the SHACL validation report
     * @param shapesModels   the submitted SHACL shape models
     * @return the star rating (1-5)
     */
    public int calculate(Resource ontologyRecord, Model reportModel, Collection<Model> shapesModels) {
        logger.info("═══════════ Starting star rating calculation for {} ═══════════", ontologyRecord);

        // The model is fetched once and shared by the failure query, the two-star check and the
        // four-star check.
        Model ontologyModel = catalog.getOntologyModel(ontologyRecord);
        logger.info("Analyzing validation results for {}", ontologyRecord);
        Set<String> failedNodes = getFailedNodeShapes(ontologyModel, reportModel, shapesModels);
        logger.info("Found {} failed node shape(s)", failedNodes.size());

        logger.info("Evaluating 2-star criteria for {}", ontologyRecord);
        int rating = twoStarRating(ontologyModel, failedNodes);
        logger.info("  → 2-star check result: {}/5", rating);

        // Each stage returns either its own level or the level below, so the checks form a strict
        // ladder. For example, a 2 from twoStarRating lets the import check run; if that returns
        // 2, the HTTP and five-star checks are skipped, and 2 is final.
        if (rating == 2) {
            logger.info("Evaluating 3-star criteria for {}", ontologyRecord);
            rating = threeStarRating(ontologyRecord);
            logger.info("  → 3-star check result: {}/5", rating);
        }
        if (rating == 3) {
            logger.info("Evaluating 4-star criteria for {}", ontologyRecord);
            rating = fourStarRating(ontologyModel);
            logger.info("  → 4-star check result: {}/5", rating);
        }
        if (rating == 4) {
            logger.info("Evaluating 5-star criteria for {}", ontologyRecord);
            rating = fiveStarRating(ontologyRecord);
            logger.info("  → 5-star check result: {}/5", rating);
        }

        logger.info("★★★ Final star rating for {}: {}/5 ★★★", ontologyRecord, rating);
        logger.info("═══════════ Star rating calculation complete for {} ═══════════", ontologyRecord);
        return rating;
    }

    // ---- Queries ----

    private Set<String> getFailedNodeShapes(Model ontologyModel, Model reportModel,
                                            Collection<Model> shapesModels) {
        // The three sources are merged because the failure query must connect report results to
        // the shapes and the ontology's nodes, and a single repository can only query what is
        // loaded into it.
        Model combined = catalog.getModelFactory().createEmptyModel();
        combined.addAll(ontologyModel);
        combined.addAll(reportModel);
        shapesModels.forEach(combined::addAll);
        return query(combined, conn -> {
            // A linked set drops shapes reported by several results and keeps the order in which
            // they first appear; results with no nodeShape binding are skipped.
            Set<String> failed = new LinkedHashSet<>();
            try (TupleQueryResult result = conn.prepareTupleQuery(SparqlQueries.NODE_SHAPE_FAILURES).evaluate()) {
                while (result.hasNext()) {
                    Value nodeShape = result.next().getValue("nodeShape");
                    if (nodeShape != null) {
                        failed.add(nodeShape.stringValue());
                    }
                }
            }
            return failed;
        });
    }

    // ---- Star Rating Logic ----

    private int twoStarRating(Model ontologyModel, Set<String> failedNodes) {
        logger.debug("Checking 2-star criteria: validation and IRI patterns");

        // Critical: OntologyShape and EntityShape must pass
        boolean ontologyShapeFailure = failedNodes.contains(Vocab.ONTOLOGY_SHAPE);
        boolean entityShapeFailure = failedNodes.contains(Vocab.ENTITY_SHAPE);

        logger.debug("  - OntologyShape failures: {}", ontologyShapeFailure);
        logger.debug("  - EntityShape failures: {}", entityShapeFailure);

        // Either critical shape failing decides the rating at once, before any IRI work is done.
        if (ontologyShapeFailure || entityShapeFailure) {
            logger.info("2-star criteria NOT met (critical shape validation failures)");
            return 1;
        }

        logger.debug("  - Extracting classes, datatype properties, and object properties");
        // Check IRI patterns for classes and properties
        List<String> allEntities = query(ontologyModel, conn -> {
            List<String> entities = new ArrayList<>(listValues(conn, SparqlQueries.LIST_OWL_ONTOLOGIES));
            List<String> datatypeProperties = listValues(conn, SparqlQueries.LIST_DATATYPE_PROPERTIES);
            List<String> objectProperties = listValues(conn, SparqlQueries.LIST_OBJECT_PROPERTIES);
            logger.debug("    • Classes: {}", entities.size());
            logger.debug("    • Datatype properties: {}", datatypeProperties.size());
            logger.debug("    • Object properties: {}", objectProperties.size());
            entities.addAll(datatypeProperties);
            entities.addAll(objectProperties);
            return entities;
        });

        logger.debug("  - Checking {} IRIs against pattern", allEntities.size());
        // allMatch is true for an empty stream, so a model that declares no ontologies or
        // properties passes this check.
        boolean allMatch = allEntities.stream().allMatch(iri -> ONTOLOGY_HUB_IRI.matcher(iri).matches());

        if (allMatch) {
            logger.info("✓ 2-star criteria met (all {} IRIs match pattern)", allEntities.size());
            return 2;
        }
        logger.info("2-star criteria NOT met (some IRIs don't match required pattern)");
        return 1;
    }

    private int threeStarRating(Resource ontologyRecord) {
        logger.debug("Checking 3-star criteria: ontology imports");

        // Only direct membership is tested: any one imported IRI found in the system set or in the
        // fixed CCO set is enough for three stars.
        Set<String> imported = catalog.getOntologyImports(ontologyRecord);
        logger.debug("  - This ontology imports {} ontologie(s)", imported.size());

        Set<String> systemOntologies = catalog.listSystemOntologyIris();
        logger.debug("  - System contains {} ontologie(s)", systemOntologies.size());

        // The two lookups are computed independently and combined below; either one alone
        // qualifies.
        boolean intermediate = imported.stream().anyMatch(systemOntologies::contains);
        boolean inCco = imported.stream().anyMatch(CcoOntologies.IRIS::contains);

        logger.debug("  - Imports intermediate/system ontologies: {}", intermediate);
        logger.debug("  - Imports CCO ontologies: {}", inCco);

        if (intermediate || inCco) {
            logger.info("✓ 3-star criteria met (imports system ontologies or CCO)");
            return 3;
        }
        logger.info("3-star criteria NOT met (no system or CCO imports)");
        return 2;
    }

    private int fourStarRating(Model ontologyModel) {
        logger.debug("Checking 4-star criteria: IRI resolvability");

        // If the query yields several ontology IRIs, the last bound value wins; with none, the
        // empty start value is returned and the blank check below rejects it.
        String ontologyIri = query(ontologyModel, conn -> {
            String last = "";
            try (TupleQueryResult result = conn.prepareTupleQuery(SparqlQueries.ONTOLOGY_IRI).evaluate()) {
                while (result.hasNext()) {
                    Value value = result.next().getValue("actualOntology");
                    if (value != null) {
                        last = value.stringValue();
                    }
                }
            }
            return last;
        });
        logger.debug("  - Ontology IRI: {}", ontologyIri);
        // Without a declared owl:Ontology IRI there is nothing to resolve.
        if (ontologyIri.isBlank()) {
            logger.info("4-star criteria NOT met (ontology declares no owl:Ontology IRI)");
            return 3;
        }
        // Only IRIs that follow the catalog scheme are resolved.
        if (!ONTOLOGY_HUB_IRI.matcher(ontologyIri).matches()) {
            logger.info("4-star criteria NOT met (ontology IRI does not match required pattern)");
            return 3;
        }

        HttpGet request;
        try {
            // The HttpGet constructor parses the string as a URI and throws
            // IllegalArgumentException when it is malformed, which ends the check at three stars.
            request = new HttpGet(ontologyIri);
        } catch (IllegalArgumentException e) {
            logger.warn("Ontology IRI is not a resolvable URI: {}", ontologyIri);
            return 3;
        }
        request.setConfig(RequestConfig.custom()
                .setConnectTimeout(IRI_RESOLVE_TIMEOUT_MS)
                .setConnectionRequestTimeout(IRI_RESOLVE_TIMEOUT_MS)
                .setSocketTimeout(IRI_RESOLVE_TIMEOUT_MS)
                .build());

        logger.debug("  - Attempting HTTP GET to ontology IRI...");
        // try-with-resources closes the response even when the status is not a success.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // Draining the body lets the pooled connection be reused by later ratings.
            EntityUtils.consumeQuietly(response.getEntity());
            logger.debug("  - HTTP response: {}", status);
            // Only 2xx counts; redirects that the client does not follow and error statuses both
            // keep the rating at three.
            if (status >= 200 && status < 300) {
                logger.info("✓ 4-star criteria met (IRI resolvable with HTTP {})", status);
                return 4;
            }
            logger.info("4-star criteria NOT met (IRI returned HTTP {})", status);
            return 3;
        } catch (IOException | RuntimeException e) {
            logger.warn("Error checking ontology IRI {}: {}", ontologyIri, e.getMessage());
            return 3;
        }
    }

    private int fiveStarRating(Resource ontologyRecord) {
        logger.debug("Checking 5-star criteria: imports and datasets");

        // Both counts come from system-wide queries bound to this record, one for ontologies
        // importing it and one for linked datasets.
        int importing = catalog.countSystemQueryResults(SparqlQueries.IMPORTING_ONTOLOGIES, ontologyRecord);
        int datasets = catalog.countSystemQueryResults(SparqlQueries.LINKED_DATASETS, ontologyRecord);
        logger.debug("  - Ontologies importing this ontology: {}", importing);
        logger.debug("  - Associated datasets: {}", datasets);

        // Both counts must be nonzero; for example, 3 importers but 0 datasets leaves the rating
        // at 4.
        if (importing != 0 && datasets != 0) {
            logger.info("✓ 5-star criteria met (imports: {}, datasets: {})", importing, datasets);
            return 5;
        }
        logger.info("5-star criteria NOT met (imports: {}, datasets: {})", importing, datasets);
        return 4;
    }

    // ---- Helpers ----

    /** Collects the single {@code ?value} bindings of a tuple query. */
    private static List<String> listValues(RepositoryConnection conn, String tupleQuery) {
        List<String> values = new ArrayList<>();
        try (TupleQueryResult result = conn.prepareTupleQuery(tupleQuery).evaluate()) {
            while (result.hasNext()) {
                BindingSet bindings = result.next();
                // Queries passed here must project a variable named value; rows without it are
                // skipped silently.
                Value value = bindings.getValue("value");
                if (value != null) {
                    values.add(value.stringValue());
                }
            }
        }
        return values;
    }

    /**
     * Loads the model into a fresh in-memory repository, runs the given
     * work against it, and shuts the repository down.
     */
    private static <T> T query(Model model, Function<RepositoryConnection, T> work) {
        // A new store per call keeps queries isolated, and loading the model each time costs work
        // in proportion to its size.
        Repository repository = new SailRepository(new MemoryStore());
        repository.init();
        try (RepositoryConnection conn = repository.getConnection()) {
            conn.add(model);
            // The work must fully consume its query results and return plain collections or
            // strings, since the connection is closed and the repository shut down before the
            // caller sees the value.
            return work.apply(conn);
        } finally {
            // Runs after the try-with-resources has closed the connection, so shutdown happens
            // even when the query or the load throws.
            repository.shutDown();
        }
    }
}
