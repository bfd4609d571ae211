package com.dratara.ontocheck.rest;

import static javax.ws.rs.core.HttpHeaders.CACHE_CONTROL;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dratara.ontocheck.catalog.MobiCatalogService;
import com.dratara.ontocheck.config.OntocheckValidationConfig;
import com.dratara.ontocheck.csdv.CsdvClient;
import com.dratara.ontocheck.util.SparqlQueries;
import com.dratara.ontocheck.util.Vocab;
import com.dratara.ontocheck.validation.ValidationCoordinator;
import com.mobi.dataset.api.DatasetConnection;
import com.mobi.dataset.api.DatasetUtilsService;
import com.mobi.jaas.api.engines.EngineManager;
import com.mobi.jaas.api.ontologies.usermanagement.User;
import com.mobi.rest.util.RestUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.ModelFactory;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.DynamicModelFactory;
import org.eclipse.rdf4j.model.impl.ValidatingValueFactory;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.QueryResults;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsResource;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the REST controller that will process all ontocheck incoming requests.
 */
@Path("/ontocheck")
@Component(
  service = OntocheckController.class,
  immediate = true,
  configurationPid = OntocheckValidationConfig.PID,
  configurationPolicy = ConfigurationPolicy.OPTIONAL
)
@JaxrsResource
@Designate(ocd = OntocheckValidationConfig.class)
public class OntocheckController {
    private static final Logger logger = LoggerFactory.getLogger(OntocheckController.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String MASKED_PASSWORD = "********";

    private final ValueFactory vf = new ValidatingValueFactory();
    private final ModelFactory mf = new DynamicModelFactory();

    /** Latest {@code @Activate}/{@code @Modified} config; volatile so the request path never reads a torn view. */
    private volatile OntocheckValidationConfig config;

    @Reference
    DatasetUtilsService dataset;

    /** Used to persist runtime config edits to OSGi ConfigAdmin. */
    @Reference
    public ConfigurationAdmin configAdmin;

    @Reference
    EngineManager engineManager;

    @Reference
    MobiCatalogService catalog;

    @Reference
    ValidationCoordinator validationCoordinator;

    @Reference
    CsdvClient csdvClient;

    /**
     * Captures the effective configuration on activation and whenever it is modified (e.g. via the OSGi console),
     * and warns at startup if no default SHACL shapes graph records are configured.
     *
     * @param validationConfig the effective configuration
     */
    @Activate
    @Modified
    void activate(OntocheckValidationConfig validationConfig) {
        this.config = validationConfig;
        logger.info("OntoCheck configuration applied: csdvHost={}, mobiHost={}, validationDataset={}",
                validationConfig.csdvHost(), validationConfig.mobiHost(), validationConfig.mobiValidationDataset());

        List<String> shapes = defaultShapeRecords();
        if (shapes.isEmpty()) {
            logger.warn("No default SHACL shapes graph records are configured. Validation requests that do not name "
                    + "their own shapes graphs will be rejected.");
        }
    }

    // -- config endpoints --

    @GET
    @Path("ontocheck-config")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    public Response getOntocheckConfig() throws IOException {
        ObjectNode json = configJson();
        json.put("mobi_password", MASKED_PASSWORD);
        return Response.ok(MAPPER.writeValueAsString(json)).header(CACHE_CONTROL, "no-cache").build();
    }

    @PUT
    @Path("ontocheck-config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    public Response updateOntocheckConfig(String newConfigJson) {
        try {
            Dictionary<String, Object> persisted = applyConfigUpdate(newConfigJson);
            return Response.ok(MAPPER.writeValueAsString(maskPassword(persisted)))
                    .header(CACHE_CONTROL, "no-cache")
                    .build();
        } catch (IllegalArgumentException e) {
            logger.warn("Rejected ontocheck config update: {}", e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } catch (IOException e) {
            logger.error("Issue updating ontocheck config", e);
            return Response.serverError()
                    .entity("Unsuccessful updating ontocheck config values. Contact your administrator: "
                            + e.getMessage())
                    .build();
        }
    }

    /**
     * Returns the ontology record IRIs with currently executing validations.
     *
     * @return 200 w/ JSON array of record IRI strings
     */
    @GET
    @Path("executing_validations")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("user")
    public Response getExecuting() {
        List<String> executing = validationCoordinator.getExecutingValidations();
        logger.debug("Reporting {} outstanding validation(s)", executing.size());
        ArrayNode results = MAPPER.createArrayNode();
        executing.forEach(results::add);
        return Response.ok(results.toString()).header(CACHE_CONTROL, "no-cache").build();
    }

    @POST
    @Path("validate")
    @Produces(MediaType.TEXT_PLAIN)
    @RolesAllowed("admin")
    public Response triggerAll(@Context HttpServletRequest servletRequest) {
        User activeUser = RestUtils.getActiveUser(servletRequest, engineManager);
        logger.info("Now validating all ontologies within the Mobi catalog");

        List<String> shapes = defaultShapeRecords();
        if (shapes.isEmpty()) {
            return noShapesConfigured();
        }
        logger.info("Using {} default SHACL shape record(s): {}", shapes.size(), shapes);

        List<Resource> ontologyRecords = catalog.listOntologyRecords();
        logger.info("Identified {} ontology records", ontologyRecords.size());

        validationCoordinator.submit(ontologyRecords, shapes, activeUser);

        return Response
            .status(Response.Status.ACCEPTED)
            .entity("Submitted validation requests for " + ontologyRecords.size() + " ontology records")
            .build();
    }

    @POST
    @Path("validate/specific")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    @RolesAllowed("user")
    public Response triggerSpecific(@Context HttpServletRequest servletRequest, OntologyValidationRequest ontRequest) {
        User activeUser = RestUtils.getActiveUser(servletRequest, engineManager);
        logger.info("Received specific validation request");

        if (ontRequest == null || ontRequest.getOntology_records() == null
                || ontRequest.getOntology_records().isEmpty()) {
            logger.warn("Specific validation request rejected: no ontology records provided");
            return Response.status(Response.Status.BAD_REQUEST).entity("Must specify specific ontology records to validate").build();
        }

        // Honor a per-request shapes graph if provided; otherwise fall back to the configured defaults.
        List<String> shapes = ontRequest.getShacl_records() != null && !ontRequest.getShacl_records().isEmpty()
                ? ontRequest.getShacl_records() : defaultShapeRecords();
        if (shapes.isEmpty()) {
            return noShapesConfigured();
        }
        logger.info("Using {} SHACL shape record(s): {}", shapes.size(), shapes);

        // Validate all the IRIs before submitting anything, so a single bad IRI rejects the whole request.
        List<Resource> ontologyRecords = new ArrayList<>();
        for (String record : ontRequest.getOntology_records()) {
            try {
                ontologyRecords.add(vf.createIRI(record));
            } catch (IllegalArgumentException e) {
                logger.warn("Rejected specific validation request: {} is not a valid IRI", record);
                return Response.status(Response.Status.BAD_REQUEST).entity("Not a valid ontology record IRI: " + record).build();
            }
        }

        logger.info("Validating {} specific ontologies", ontologyRecords.size());
        validationCoordinator.submit(ontologyRecords, shapes, activeUser);

        return Response
                .status(Response.Status.ACCEPTED)
                .entity("Successfully submitted validation workflow for " + ontologyRecords.size() + " ontologies")
                .build();
    }

    @DELETE
    @Path("validation-thread")
    @Produces(MediaType.TEXT_PLAIN)
    @RolesAllowed("user")
    public Response cancelValidations() {
        // Cancel the not-yet-started validation requests.
        int cancelled = validationCoordinator.cancelPending();
        return Response.ok("Cancelled " + cancelled + " pending validation job(s)").build();
    }

    @GET
    @Path("validation-activities")
    @RolesAllowed("user")
    public Response getValidationActivities() {
        String datasetString = config.mobiValidationDataset();
        if (datasetString == null || datasetString.isBlank()) {
            logger.warn("Cannot fetch validation activities: no validation activity dataset is configured");
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("No validation activity dataset is configured").build();
        }
        IRI datasetIRI = vf.createIRI(datasetString);
        try (DatasetConnection conn = this.dataset.getConnection(datasetIRI, Vocab.SYSTEM_REPOSITORY)) {
            GraphQuery activityQuery = conn.prepareGraphQuery(SparqlQueries.VALIDATION_ACTIVITIES);
            Model activityModel = QueryResults.asModel(activityQuery.evaluate(), mf);
            return Response.ok(RestUtils.modelToJsonld(activityModel)).build();
        }
        catch (Exception e) {
            logger.error("Issue fetching validation activities", e);
            return Response.serverError().entity(
                    "Unsuccessful fetching validation activities. Please contact your administrator: "
                            + e.getMessage()).build();
        }
    }

    @GET
    @Path("failed-entities/{recordUri}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("user")
    public Response getFailedEntities(@PathParam("recordUri") String recordUri,
            @QueryParam("offset") @DefaultValue("0") int offset) {
        logger.info("Request to get failed entities received for: {} (offset {})", recordUri, offset);

        try {
            Optional<Resource> reportDataset = findReportDataset(recordUri);
            if (reportDataset.isEmpty()) {
                // findReportDataset already logs a warning for the missing-dataset case.
                return Response.ok("[]").build();
            }

            Model failures = catalog.constructFromDataset(reportDataset.get(), SparqlQueries.failedEntities(offset));
            return Response.ok(RestUtils.modelToJsonld(failures)).build();
        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } catch (Exception e) {
            logger.error("Issue fetching failed entities for record: " + recordUri, e);
            return Response.serverError()
                    .entity("Unsuccessful fetching failed entities. Contact your administrator: " + e.getMessage())
                    .build();
        }
    }

    @GET
    @Path("failed-entities/count/{recordUri}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("user")
    public Response getFailedEntitiesCount(@PathParam("recordUri") String recordUri) {
        logger.info("Request to count failed entities received for: {}", recordUri);

        try {
            Optional<Resource> reportDataset = findReportDataset(recordUri);
            if (reportDataset.isEmpty()) {
                // findReportDataset already logs a warning for the missing-dataset case.
                return Response.ok("0").build();
            }

            long count = catalog.selectFromDataset(reportDataset.get(), SparqlQueries.FAILED_ENTITIES_COUNT,
                    "constraintCount")
                    .map(v -> Long.parseLong(v.stringValue())).orElse(0L);
            return Response.ok(Long.toString(count)).build();
        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } catch (Exception e) {
            logger.error("Issue counting failed entities for record: " + recordUri, e);
            return Response.serverError()
                    .entity("Unsuccessful counting failed entities. Contact your administrator: " + e.getMessage())
                    .build();
        }
    }

    @GET
    @Path("validation_report/{recordUri}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("user")
    public Response getValidationReport(@PathParam("recordUri") String recordUri) {
        try {
            Optional<Resource> reportDataset = findReportDataset(recordUri);
            if (reportDataset.isEmpty()) {
                // findReportDataset already logs a warning for the missing-dataset case.
                return Response.status(Response.Status.NOT_FOUND)
                        .entity("No validation report dataset exists for " + recordUri).build();
            }

            Model report = catalog.getDatasetContents(reportDataset.get());
            logger.info("Grabbed ontology validation report for {} with {} statements", recordUri, report.size());
            return Response.ok(RestUtils.modelToJsonld(report)).build();
        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } catch (Exception e) {
            logger.error("Issue fetching validation report for record: " + recordUri, e);
            return Response.serverError()
                    .entity("Unsuccessful fetching validation report. Contact your administrator: " + e.getMessage())
                    .build();
        }
    }

    @DELETE
    @Path("validation_report")
    @Produces(MediaType.TEXT_PLAIN)
    @RolesAllowed("admin")
    public Response deleteValidationReports(@Context HttpServletRequest servletRequest,
            @QueryParam("delete_dataset") @DefaultValue("false") boolean deleteDataset) {
        User activeUser = RestUtils.getActiveUser(servletRequest, engineManager);
        int affected = 0;
        for (Resource ontologyRecord : catalog.listOntologyRecords()) {
            Optional<Resource> reportDataset = catalog.findValidationDataset(ontologyRecord);
            if (reportDataset.isEmpty()) {
                logger.warn("No SHACL validation report dataset found for ontology record: {}", ontologyRecord);
                continue;
            }
            try {
                if (deleteDataset) {
                    catalog.deleteDataset(reportDataset.get(), activeUser);
                } else {
                    catalog.clearDataset(reportDataset.get());
                }
                affected++;
            } catch (RuntimeException e) {
                logger.warn("Could not {} dataset {}: {}", deleteDataset ? "delete" : "clear", reportDataset.get(),
                        e.getMessage());
            }
        }
        return Response.ok((deleteDataset ? "Deleted " : "Cleared ") + affected + " validation report dataset(s)").build();
    }

    @GET
    @Path("ratings")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("user")
    public Response getRatings() {
        List<Resource> ontologyRecords = catalog.listOntologyRecords();
        logger.info("Identified {} ontology records", ontologyRecords.size());

        ArrayNode results = MAPPER.createArrayNode();
        for (Resource ontologyRecord : ontologyRecords) {
            ObjectNode entry = results.addObject();
            entry.put("ontology_record", ontologyRecord.stringValue());
            entry.put("name", catalog.getRecordTitle(ontologyRecord));
            if (catalog.findValidationDataset(ontologyRecord).isPresent()) {
                entry.put("validation_report",
                        "/mobirest/ontocheck/validation_report/" + urlEncode(ontologyRecord.stringValue()));
            } else {
                logger.warn("Ontology record {} has no SHACL validation report dataset...", ontologyRecord);
            }
        }
        return Response.ok(results.toString()).build();
    }

    @GET
    @Path("health-check")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("user")
    public Response getHealthCheck() {
        logger.info("health check in progress");
        ObjectNode health = MAPPER.createObjectNode();
        boolean healthy = true;
        try {
            catalog.listOntologyRecords();
            health.put("mobi", "ok");
        } catch (RuntimeException e) {
            healthy = false;
            health.put("mobi", "error: " + e.getMessage());
        }
        try {
            csdvClient.validateConnection();
            health.put("csdv", "ok");
        } catch (IOException | RuntimeException e) {
            healthy = false;
            health.put("csdv", "error: " + e.getMessage());
        }
        health.put("outstandingValidations", validationCoordinator.getOutstandingCount());
        logger.info("health check is done");
        return healthy
                ? Response.ok(health.toString()).build()
                : Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(health.toString()).build();
    }

    // -- endpoint helpers --

    private Response noShapesConfigured() {
        logger.warn("Validation request rejected: no SHACL shapes graph records configured or supplied");
        return Response.status(Response.Status.BAD_REQUEST)
                .entity("No SHACL shapes graph records were supplied and none are configured as defaults")
                .build();
    }

    /**
     * The configured default SHACL shapes graph records, split into one IRI per entry (whitespace-separated).
     *
     * @return an ordered list of shape record IRIs; empty if none are configured
     */
    private List<String> defaultShapeRecords() {
        String raw = config.defaultShapeRecords();
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        return Arrays.stream(raw.trim().split("\\s+")).filter(s -> !s.isBlank()).toList();
    }

    // -- helpers for the ontocheck-config GET/PUT endpoints --

    /** The current effective config as JSON in the OntoCheck config dialog's snake_case wire shape. */
    private ObjectNode configJson() {
        ObjectNode json = MAPPER.createObjectNode();
        json.put("mobi_host", config.mobiHost());
        json.put("mobi_user", config.mobiUser());
        json.put("mobi_password", config.mobiPassword());
        json.put("mobi_ssl_verify", config.mobiSslVerify());
        json.put("mobi_validation_dataset", config.mobiValidationDataset());
        json.put("csdv_host", config.csdvHost());
        json.put("csdv_await_delay", config.csdvAwaitDelay());
        json.put("csdv_await_timeout", config.csdvAwaitTimeout());
        json.put("csdv_thread_pool_size", config.csdvThreadPoolSize());
        json.put("csdv_upgrade_https", config.csdvUpgradeHttps());
        json.put("default_shape_records", config.defaultShapeRecords());
        return json;
    }

    /**
     * Merges the posted values onto the current configuration and persists them through ConfigAdmin. Only the keys
     * present in {@code configJson} are overridden; absent keys keep their current values; unknown keys are rejected
     * (HTTP 400). {@code csdvHost} and {@code mobiHost} must be http/https URLs, values are type-checked, and the CSDV
     * integer settings must be at least one before anything is persisted, so a human-readable message can be returned
     * to the caller. The {@code mobi_password} is masked in GETs, so when the caller echoes the mask back the
     * currently configured password is kept unchanged.
     *
     * @param configJson the JSON request body mirroring the config dialog form
     * @return the persisted values (for echoing back to the caller)
     *
     * @throws IOException if the configuration cannot be read or updated
     * @throws IllegalArgumentException for an invalid payload (message safe to show the caller)
     */
    private Dictionary<String, Object> applyConfigUpdate(String configJson) throws IOException {
        final JsonNode body;
        try {
            body = MAPPER.readTree(configJson);
        } catch (IOException e) {
            throw new IllegalArgumentException("Request body is not valid JSON", e);
        }
        if (body == null || !body.isObject()) {
            throw new IllegalArgumentException("Request body must be a JSON object");
        }

        // Start from the current effective config so a partial update keeps absent keys, then carry over any other
        // keys already persisted under the PID.
        Configuration configuration = configAdmin.getConfiguration(OntocheckValidationConfig.PID, "?");
        final Dictionary<String, Object> properties = currentProperties();
        final Dictionary<String, Object> existing = configuration.getProperties();
        if (existing != null) {
            final Enumeration<String> keys = existing.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                // Only carry over keys not already set from currentProperties()
                if (properties.get(key) == null) {
                    properties.put(key, existing.get(key));
                }
            }
        }

        final Set<String> unknown = new LinkedHashSet<>();
        Iterator<Map.Entry<String, JsonNode>> fields = body.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String key = field.getKey();
            JsonNode value = field.getValue();
            switch (key) {
                case "mobi_host" -> properties.put("mobiHost", requireHttpUrl(key, value));
                case "mobi_user" -> properties.put("mobiUser", requireText(key, value));
                case "mobi_password" -> {
                    // The submitted password is masked in GETs, so echoing the mask back means "keep the current
                    // password". Anything else (including a blank, to clear it) is written as provided.
                    String password = requireText(key, value);
                    if (!MASKED_PASSWORD.equals(password)) {
                        properties.put("mobiPassword", password);
                    }
                }
                case "mobi_ssl_verify" -> properties.put("mobiSslVerify", String.valueOf(requireBoolean(key, value)));
                case "mobi_validation_dataset" -> properties.put("mobiValidationDataset", requireIri(key, value));
                case "csdv_host" -> properties.put("csdvHost", requireHttpUrl(key, value));
                case "csdv_await_delay" -> {
                    properties.put("csdvAwaitDelay", String.valueOf(requirePositiveInt(key, value)));
                }
                case "csdv_await_timeout" -> properties.put("csdvAwaitTimeout",
                        String.valueOf(requirePositiveInt(key, value)));
                case "csdv_thread_pool_size" -> properties.put("csdvThreadPoolSize",
                        String.valueOf(requirePositiveInt(key, value)));
                case "csdv_upgrade_https" -> properties.put("csdvUpgradeHttps",
                        String.valueOf(requireBoolean(key, value)));
                case "default_shape_records" -> properties.put("defaultShapeRecords", requireIriList(key, value));
                default -> unknown.add(key);
            }
        }
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Invalid configuration key(s): " + String.join(", ", unknown));
        }

        // Persist under the PID.
        configuration.update(properties);
        logger.info("OntoCheck configuration persisted under PID {}", OntocheckValidationConfig.PID);
        return properties;
    }

    /** The current effective config as a mutable Dictionary keyed by the {@link OntocheckValidationConfig} method names. */
    private Dictionary<String, Object> currentProperties() {
        Dictionary<String, Object> properties = new Hashtable<>();
        put(properties, "mobiHost", config.mobiHost());
        put(properties, "mobiUser", config.mobiUser());
        put(properties, "mobiPassword", config.mobiPassword());
        put(properties, "mobiSslVerify", config.mobiSslVerify());
        put(properties, "mobiValidationDataset", config.mobiValidationDataset());
        put(properties, "csdvHost", config.csdvHost());
        put(properties, "csdvAwaitDelay", config.csdvAwaitDelay());
        put(properties, "csdvAwaitTimeout", config.csdvAwaitTimeout());
        put(properties, "csdvThreadPoolSize", config.csdvThreadPoolSize());
        put(properties, "csdvUpgradeHttps", config.csdvUpgradeHttps());
        put(properties, "defaultShapeRecords", config.defaultShapeRecords());
        return properties;
    }

    /** Serializes the persisted values to the GET wire shape, masking the password. */
    private ObjectNode maskPassword(Dictionary<String, Object> properties) {
        ObjectNode json = MAPPER.createObjectNode();
        json.put("mobi_host", string(properties, "mobiHost"));
        json.put("mobi_user", string(properties, "mobiUser"));
        json.put("mobi_password", MASKED_PASSWORD);
        json.put("mobi_ssl_verify", bool(properties, "mobiSslVerify"));
        json.put("mobi_validation_dataset", string(properties, "mobiValidationDataset"));
        json.put("csdv_host", string(properties, "csdvHost"));
        json.put("csdv_await_delay", integer(properties, "csdvAwaitDelay"));
        json.put("csdv_await_timeout", integer(properties, "csdvAwaitTimeout"));
        json.put("csdv_thread_pool_size", integer(properties, "csdvThreadPoolSize"));
        json.put("csdv_upgrade_https", bool(properties, "csdvUpgradeHttps"));
        json.put("default_shape_records", string(properties, "defaultShapeRecords"));
        return json;
    }

    private static void put(Dictionary<String, Object> properties, String key, Object value) {
        properties.put(key, value == null ? "" : String.valueOf(value));
    }

    // Typed readers for the persisted dictionary, used by maskPassword.
    // integer() yields null for a value that does not parse as an integer.

    private static Boolean bool(Dictionary<String, Object> properties, String key) {
        Object value = properties.get(key);
        return value instanceof Boolean b ? b : Boolean.valueOf(String.valueOf(value));
    }

    private static Integer integer(Dictionary<String, Object> properties, String key) {
        Object value = properties.get(key);
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String string(Dictionary<String, Object> properties, String key) {
        Object value = properties.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** Returns the value's text, requiring it to be a non-null scalar value. The error messages are safe to show the
     * caller. */
    private static String requireText(String key, JsonNode value) {
        if (value == null || value.isNull()) {
            throw new IllegalArgumentException("Configuration value for '" + key + "' must not be null");
        }
        if (!value.isValueNode()) {
            throw new IllegalArgumentException("Configuration value for '" + key + "' must be a string");
        }
        return value.asText();
    }

    /** Parses a boolean leniently: a real JSON boolean, or a string such as "true"/"false", "1"/"0", "yes"/"no" or
     * "on"/"off" (so a value persisted as a string and echoed back still round-trips). Anything else (including "")
     * is rejected. */
    private static Boolean requireBoolean(String key, JsonNode value) {
        if (value != null && value.isBoolean()) {
            return value.booleanValue();
        }
        String text = requireText(key, value).trim().toLowerCase();
        return switch (text) {
            case "true", "1", "yes", "on" -> Boolean.TRUE;
            case "false", "0", "no", "off" -> Boolean.FALSE;
            default -> throw new IllegalArgumentException(
                    "Configuration value for '" + key + "' must be a boolean, got: " + text);
        };
    }

    /** Parses an integer leniently: a real JSON integer, or a numeric string. */
    private static Integer requireInt(String key, JsonNode value) {
        if (value != null && value.isInt()) {
            return value.intValue();
        }
        String text = requireText(key, value).trim();
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Configuration value for '" + key + "' must be an integer, got: " + text, e);
        }
    }

    /** As {@link #requireInt} but additionally enforces a lower bound of one (for the delay/timeout/pool settings). */
    private static Integer requirePositiveInt(String key, JsonNode value) {
        Integer parsed = requireInt(key, value);
        if (parsed < 1) {
            throw new IllegalArgumentException("Configuration value for '" + key + "' must be at least 1, got: " + parsed);
        }
        return parsed;
    }

    /** Validates the posted endpoint URL. Must be provided (non-blank), use an http/https scheme, and name a host. */
    private static String requireHttpUrl(String key, JsonNode value) {
        String text = requireText(key, value).trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Configuration value for '" + key + "' must not be empty");
        }
        final URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Configuration value for '" + key + "' is not a valid URL: " + text, e);
        }
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Configuration value for '" + key + "' must be an http:// or https:// URL, got: " + text);
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("Configuration value for '" + key + "' names no host: " + text);
        }
        return text;
    }

    /** Validates the posted value as an IRI.
     * <p>
     * This accepts an empty string as well.  */
    private String requireIri(String key, JsonNode value) {
        String text = requireText(key, value).trim();
        if (!text.isEmpty()) {
            validateIri(key, text);
        }
        return text;
    }

    /**
     * Validates the posted value as a whitespace-separated list of IRIs that will be kept as submitted (trimmed).
     *
     * @param key   the config key being validated (named in the error message)
     * @param value the posted JSON value
     * @return the IRI list as posted
     */
    private String requireIriList(String key, JsonNode value) {
        String text = requireText(key, value).trim();
        for (String iri : text.split("\\s+")) {
            if (!iri.isEmpty()) {
                validateIri(key, iri);
            }
        }
        return text;
    }

    /**
     * Confirms a single submitted value parses as an IRI.
     *
     * @param key  the config key being validated (named in the error message)
     * @param text the value to check
     */
    private void validateIri(String key, String text) {
        try {
            vf.createIRI(text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Configuration value for '" + key + "' is not a valid IRI: " + text, e);
        }
    }

    // -- shared setup for the report endpoints --

    /**
     * Resolves an ontology record IRI to its SHACL validation report dataset. Raises an
     * {@link IllegalArgumentException} (callers map to 400) when the IRI is malformed; otherwise returns the dataset
     * or {@link Optional#empty()} when none is associated (logged).
     *
     * @param recordUri the ontology record IRI string
     * @return the validation report dataset, if one exists
     */
    private Optional<Resource> findReportDataset(String recordUri) {
        IRI recordIri;
        try {
            recordIri = vf.createIRI(recordUri);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a valid ontology record IRI: " + recordUri, e);
        }
        Optional<Resource> reportDataset = catalog.findValidationDataset(recordIri);
        if (reportDataset.isEmpty()) {
            logger.warn("No SHACL validation report dataset found for ontology record: {}", recordUri);
        }
        return reportDataset;
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // -- request bodies --

    protected static class OntologyValidationRequest {
        private List<String> ontology_records;
        private List<String> shacl_records;

        public List<String> getOntology_records() {
            return ontology_records;
        }

        public void setOntology_records(List<String> ontology_records) {
            this.ontology_records = ontology_records;
        }

        public List<String> getShacl_records() {
            return shacl_records;
        }

        public void setShacl_records(List<String> shacl_records) {
            this.shacl_records = shacl_records;
        }
    }
}
