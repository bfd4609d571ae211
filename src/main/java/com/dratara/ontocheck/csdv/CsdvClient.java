package com.dratara.ontocheck.csdv;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dratara.ontocheck.config.OntocheckValidationConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin HTTP client for the CSDV SHACL validation engine. OntoCheck drives it for a single ontology at a time: it
 * builds the JSON request body (SHACL shapes graphs + data source + reporters + connections + engine sections),
 * POSTs it to {@code /requests}, reads back a status URL, and polls that status URL until CSDV reports completion.
 * Afterwards the status URL can be {@code DELETE}d to remove the job from CSDV.
 */
@Component(
        service = CsdvClient.class,
        immediate = true,
        configurationPid = OntocheckValidationConfig.PID
)
public class CsdvClient {

    private static final Logger logger = LoggerFactory.getLogger(CsdvClient.class);

    /**
     * A single shared mapper is used for all requests; Jackson's ObjectMapper is thread-safe for
     * reading and writing once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Name of the Mobi connection that the Mobi-sourced SHACL graphs, data sources and reporters reference.
     */
    private static final String MOBI_CONNECTION = "mobi_host";

    /** Connect/request/socket timeouts for the trigger call, in milliseconds. */
    private static final int TRIGGER_TIMEOUT_MS = 30_000;
    /** Timeouts for a connection check, a single status poll and a status delete, in milliseconds. */
    private static final int POLL_TIMEOUT_MS = 10_000;

    /**
     * Effective configuration snapshot, updated on {@link #modified}. Read through {@link #csdvHost()} and the other helpers.
     */
    private volatile OntocheckValidationConfig config;

    private CloseableHttpClient httpClient;

    @Activate
    void activate(final OntocheckValidationConfig config) {
        this.config = config;
        this.httpClient = HttpClients.createDefault();
        logger.info("CsdvClient activated against {}", csdvHost());
    }

    @Modified
    void modified(final OntocheckValidationConfig config) {
        // Only the config reference is replaced; the HTTP client stays the same. Each call reads
        // config afresh, so a new host or credentials apply from the next request. A wait that is
        // already running keeps the delay and timeout it read at its start.
        this.config = config;
        logger.info("CsdvClient configuration updated; CSDV host is now {}", csdvHost());
    }

    @Deactivate
    void deactivate() {
        // This is null if deactivation runs without a completed activation.
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (final IOException e) {
                logger.warn("Issue closing the CSDV HTTP client", e);
            }
        }
    }

    /**
     * Confirm that the CSDV service is reachable by probing the {@code GET /requests} endpoint. Fails with a checked
     * {@link IOException} if the connection cannot be established or the service returns a non-200 response.
     *
     * @throws IOException if CSDV cannot be reached
     */
    public void validateConnection() throws IOException {
        final String host = csdvHost();
        logger.info("Validating connection to CSDV service at {}", host);
        final HttpGet probe = new HttpGet(host + "/requests");
        probe.setConfig(timeout(POLL_TIMEOUT_MS));
        final int status;
        // The status is captured inside the try so the response is closed first. The non-200
        // IOException thrown below is outside this catch, so it is not rewrapped as a connection
        // failure.
        try (CloseableHttpResponse response = httpClient.execute(probe)) {
            status = response.getStatusLine().getStatusCode();
            // Consuming the entity lets the connection return to the client's pool.
            EntityUtils.consumeQuietly(response.getEntity());
        } catch (final IOException e) {
            logger.error("Failed to connect to CSDV service at {}: {}", host, e.getMessage());
            throw new IOException("Cannot connect to CSDV at " + host, e);
        }
        // Only exactly 200 passes here, while the trigger and poll calls accept any 2xx.
        if (status != 200) {
            final String message =
                    "CSDV connection validation failed: HTTP " + status + " from " + probe.getURI();
            logger.error(message);
            throw new IOException(message);
        }
        logger.info("Successfully validated connection to CSDV @ {}", host);
    }

    /**
     * Kick off a CSDV validation job for an ontology record. The request is sent with Mobi shapes graphs (one per
     * shapes record), a Mobi ontology data source, and, when a report dataset is given, a Mobi reporter that writes
     * the results into that dataset. Mobi connections are authenticated with the configured user/password.
     *
     * @param ontologyRecordId  Mobi record ID of the ontology to validate
     * @param shapesRecordIds   Mobi record IDs of the shapes graphs used for validation
     * @param reportDatasetId   Mobi record ID of the dataset where validation results will be written, or
     *                          {@code null} for no reporter
     * @return the status record returned by CSDV; server-provided URLs are passed through HTTPS upgrade when
     *         {@code csdvUpgradeHttps} is set
     * @throws IOException on network failures or non-2xx responses
     */
    public ValidationStatus triggerValidation(
            final String ontologyRecordId,
            final List<String> shapesRecordIds,
            final String reportDatasetId
    ) throws IOException {
        logger.info("Triggering CSDV validation for ontology: {}", ontologyRecordId);
        logger.debug("  Using {} SHACL shape(s): {}", shapesRecordIds.size(), shapesRecordIds);
        logger.debug("  Report to dataset: {}", reportDatasetId);

        final HttpPost post = new HttpPost(csdvHost() + "/requests");
        post.setConfig(timeout(TRIGGER_TIMEOUT_MS));
        post.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());

        final ObjectNode body = buildRequest(ontologyRecordId, shapesRecordIds, reportDatasetId);
        post.setEntity(new StringEntity(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8));

        try (CloseableHttpResponse response = httpClient.execute(post)) {
            final int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check so it can be logged on failure. Reading it
            // also fully consumes the entity before the response closes.
            final String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                logger.error("CSDV validation trigger failed for {}: HTTP {}", ontologyRecordId, status);
                logger.debug("Response body: {}", responseBody);
                throw new IOException("Failed to trigger CSDV validation: HTTP " + status);
            }
            // Upgrading happens after the debug log, so the log shows the URLs exactly as CSDV
            // returned them.
            final ValidationStatus validationStatus = MAPPER.readValue(responseBody, ValidationStatus.class);
            logger.info("CSDV validation triggered successfully for {}", ontologyRecordId);
            logger.debug("  Status key: {}, status URI: {}, data URI: {}, complete: {}",
                    validationStatus.getKey(), validationStatus.getStatus(),
                    validationStatus.getData(), validationStatus.getComplete());
            if (config.csdvUpgradeHttps()) {
                validationStatus.upgradeHttps();
            }
            return validationStatus;
        }
    }

    /**
     * Block until CSDV reports that a previously-triggered job has completed. Polls {@code ValidationStatus#getStatus()}
     * at {@code csdvAwaitDelay} second intervals.
     *
     * @return the latest status object, which reports completion
     * @throws TimeoutException if {@code csdvAwaitTimeout} seconds elapse before completion
     * @throws InterruptedException if the polling thread is interrupted
     */
    public ValidationStatus awaitValidation(final ValidationStatus status, final String ontologyRecordId)
            throws TimeoutException, InterruptedException {
        final Instant start = Instant.now();
        // Zero or negative settings are clamped to 1 second, which keeps the loop from spinning
        // and the deadline from being passed immediately.
        final int timeoutSeconds = Math.max(1, config.csdvAwaitTimeout());
        final Duration delay = Duration.ofSeconds(Math.max(1, config.csdvAwaitDelay()));
        ValidationStatus latest = status;
        while (true) {
            final long elapsed = Duration.between(start, Instant.now()).toSeconds();
            // Completion is checked before the deadline, so a status that arrived complete on the
            // last poll is returned even if the deadline has already passed.
            if (latest.isComplete()) {
                logger.info("CSDV validation completed for {} after {} seconds", ontologyRecordId, elapsed);
                return latest;
            }
            // polled statuses carry the URLs as CSDV returned them, so upgrade them before the next poll
            if (config.csdvUpgradeHttps()) {
                latest.upgradeHttps();
            }
            // This is a strict greater-than on truncated seconds. With a 10s delay, a 120s timeout
            // and fast polls, the checks fall near 0, 10, …, 120 and 130 seconds, and only the
            // 130s check throws. Each poll can add up to POLL_TIMEOUT_MS per timeout phase on top
            // of that.
            if (elapsed > timeoutSeconds) {
                logger.error("CSDV validation timeout for {} after {}/{} seconds", ontologyRecordId, elapsed, timeoutSeconds);
                throw new TimeoutException("Timed out waiting for CSDV validation of " + ontologyRecordId
                        + " (>" + timeoutSeconds + "s)");
            }
            logger.debug("Polling CSDV status for {}: {}/{}s elapsed", ontologyRecordId, elapsed, timeoutSeconds);
            // An interrupt propagates out of this method without deleting the CSDV job.
            Thread.sleep(delay.toMillis());
            // A null result keeps the previous status, so the same status URL is retried until
            // completion or the deadline.
            final ValidationStatus polled = poll(latest, ontologyRecordId);
            if (polled != null) {
                latest = polled;
            }
        }
    }

    /**
     * Poll the status endpoint once. Returns {@code null} on any non-2xx response or network error, letting the
     * caller continue polling.
     */
    private ValidationStatus poll(final ValidationStatus current, final String ontologyRecordId) {
        // The status URL must be non-null and a valid URI. HttpGet parses it with URI.create, and
        // the resulting NullPointerException or IllegalArgumentException is not caught below.
        final HttpGet get = new HttpGet(current.getStatus());
        get.setConfig(timeout(POLL_TIMEOUT_MS));
        try (CloseableHttpResponse response = httpClient.execute(get)) {
            final int status = response.getStatusLine().getStatusCode();
            final String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                logger.warn("Non-OK response when polling CSDV status for {}: HTTP {}", ontologyRecordId, status);
                logger.debug("Response body: {}", body);
                return null;
            }
            // A malformed body raises JsonProcessingException, an IOException subtype, so it lands
            // in the catch below and counts as a failed poll.
            return MAPPER.readValue(body, ValidationStatus.class);
        } catch (final IOException e) {
            logger.warn("Network error while polling CSDV status for {}: {}", ontologyRecordId, e.getMessage());
            return null;
        }
    }

    /**
     * Remove a job from CSDV by issuing {@code DELETE} against the status URL. Failures here are logged as warnings
     * rather than thrown.
     */
    public void clearStatus(final ValidationStatus status, final String ontologyRecordId) {
        // A null status or status URL has nothing to delete, so the method returns quietly instead
        // of failing.
        if (status == null || status.getStatus() == null) {
            logger.debug("No CSDV status to clean up for {}", ontologyRecordId);
            return;
        }
        final HttpDelete delete = new HttpDelete(status.getStatus());
        delete.setConfig(timeout(POLL_TIMEOUT_MS));
        try (CloseableHttpResponse response = httpClient.execute(delete)) {
            final int httpStatus = response.getStatusLine().getStatusCode();
            EntityUtils.consumeQuietly(response.getEntity());
            if (httpStatus >= 200 && httpStatus < 300) {
                logger.info("Successfully cleared CSDV status for {}", ontologyRecordId);
            } else {
                logger.warn("Failed to clear CSDV status for {} - HTTP {}", ontologyRecordId, httpStatus);
            }
        } catch (final IOException e) {
            logger.warn("Error clearing CSDV status for {}: {}", ontologyRecordId, e.getMessage());
        }
    }

    // -------------------------------------------------------------------------------------------
    // Request body construction
    // -------------------------------------------------------------------------------------------

    private ObjectNode buildRequest(
            final String ontologyRecordId,
            final List<String> shapesRecordIds,
            final String reportDatasetId
    ) {
        final ObjectNode body = MAPPER.createObjectNode();

        // shacl — one Mobi shapes-graph entry per shapes record
        final ArrayNode shacl = body.putArray("shacl");
        // An empty list is not rejected and yields an empty shacl array. A null list has already
        // failed with a NullPointerException at the size() log.
        for (final String shapesRecordId : shapesRecordIds) {
            final ObjectNode entry = shacl.addObject();
            entry.put("type", "mobi");
            entry.put("source", MOBI_CONNECTION);
            entry.putObject("config").put("shape_record", shapesRecordId);
        }

        // dataSources — a single Mobi ontology data source
        final ArrayNode dataSources = body.putArray("dataSources");
        final ObjectNode ontology = dataSources.addObject();
        ontology.put("type", "mobi-ontology");
        ontology.put("source", MOBI_CONNECTION);
        final ObjectNode ontologyConfig = ontology.putObject("config");
        ontologyConfig.put("recordId", ontologyRecordId);

        // reporters — a single Mobi reporter writing results to the given dataset, if any
        final ArrayNode reporters = body.putArray("reporters");
        // With a null dataset, the reporters key is still sent, as an empty array.
        if (reportDatasetId != null) {
            final ObjectNode reporter = reporters.addObject();
            reporter.put("type", "mobi");
            reporter.put("source", MOBI_CONNECTION);
            final ObjectNode reporterConfig = reporter.putObject("config");
            reporterConfig.put("dataset", reportDatasetId);
            reporterConfig.put("overwrite", true);
        }

        // connections — a single Mobi connection carrying basic auth credentials from the configuration
        final ArrayNode connections = body.putArray("connections");
        final ObjectNode mobiConnection = connections.addObject();
        // This name must match the source of every shacl, dataSources and reporters entry above,
        // since all of them use MOBI_CONNECTION.
        mobiConnection.put("name", MOBI_CONNECTION);
        mobiConnection.put("host", trimTrailingSlash(config.mobiHost()));
        final ObjectNode auth = mobiConnection.putObject("auth");
        auth.put("type", "basic");
        auth.put("user", config.mobiUser());
        auth.put("password", config.mobiPassword());
        // This is inverted: mobiSslVerify true sends ignoreCertificates false.
        auth.put("ignoreCertificates", !config.mobiSslVerify());

        // engine — parallel validation, no result cap, LMDB store
        final ObjectNode engine = body.putObject("engine");
        engine.put("parallelValidation", true);
        engine.put("validationResultsLimit", -1);
        engine.put("validationResultsLimitPerConstraint", -1);
        engine.put("storeType", "lmdb");
        engine.put("index", "spoc,ospc,psoc");
        engine.put("performanceLogging", false);
        engine.put("transactionalValidationLimit", -1);
        engine.put("rdf4jShaclExtensions", false);
        engine.put("isolationLevel", "READ_COMMITTED");
        engine.put("isolateDataSources", true);

        return body;
    }

    /**
     * The same limit applies separately to leasing a pooled connection, connecting and each socket
     * read. One call can therefore wait longer than the given value in total.
     */
    private static RequestConfig timeout(final int millis) {
        return RequestConfig.custom()
                .setConnectTimeout(millis)
                .setConnectionRequestTimeout(millis)
                .setSocketTimeout(millis)
                .build();
    }

    private String csdvHost() {
        return trimTrailingSlash(config.csdvHost());
    }

    /**
     * A null value passes through unchanged. Whitespace is trimmed before slashes, and every
     * trailing slash is removed, so "host// " becomes "host".
     */
    private static String trimTrailingSlash(final String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
