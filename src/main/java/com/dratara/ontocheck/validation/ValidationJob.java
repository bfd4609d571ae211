/*
 * Runs one ontology's validation end to end on an executor thread. It obtains a validation
 * dataset, triggers CSDV and waits for it, loads each shapes model and the report, computes a
 * rating, then records a success activity and publishes the rating. A timeout, an interrupt or any
 * other exception goes to fail, which records a failed activity and publishes a zero rating. The
 * finally block clears the CSDV status and then runs onComplete, which the coordinator uses to
 * drop its tracking entry and announce completion.
 */
package com.dratara.ontocheck.validation;

import com.dratara.ontocheck.catalog.MobiCatalogService;
import com.dratara.ontocheck.csdv.CsdvClient;
import com.dratara.ontocheck.csdv.ValidationStatus;
import com.dratara.ontocheck.star.StarRatingCalculator;
import com.mobi.jaas.api.ontologies.usermanagement.User;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One ontology's CSDV validation workflow, run as a task by the coordinator's executor: trigger CSDV
 * validation, retrieve the shapes and the validation report from Mobi, compute the star rating,
 * create the activity record, and publish the rating. On any failure the ontology is still marked failed.
 *
 * <p>Whatever the outcome, {@code onComplete} runs when the job finishes.
 */
public class ValidationJob implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ValidationJob.class);

    private final Resource ontologyRecord;
    private final List<String> shapesRecords;
    private final User user;
    private final CsdvClient csdvClient;
    private final MobiCatalogService catalog;
    private final StarRatingCalculator starRatingCalculator;
    private final ValidationActivityService activityService;
    /**
     * Run last from the finally block; the coordinator passes a callback that removes its
     * outstanding entry and posts the completion event.
     */
    private final Runnable onComplete;

    ValidationJob(final Resource ontologyRecord, final List<String> shapesRecords, final User user,
                  final CsdvClient csdvClient, final MobiCatalogService catalog,
                  final StarRatingCalculator starRatingCalculator, final ValidationActivityService activityService,
                  final Runnable onComplete) {
        this.ontologyRecord = ontologyRecord;
        // Takes an immutable copy, so later changes to the caller's list do not reach a queued
        // job. A null list or null element throws here, at construction.
        this.shapesRecords = List.copyOf(shapesRecords);
        this.user = user;
        this.csdvClient = csdvClient;
        this.catalog = catalog;
        this.starRatingCalculator = starRatingCalculator;
        this.activityService = activityService;
        this.onComplete = onComplete;
    }

    public Resource getOntologyRecord() {
        return ontologyRecord;
    }

    @Override
    public void run() {
        var startTime = Instant.now();
        // Stays null if the failure happens before triggerValidation returns, and in that case it
        // is passed to clearStatus as null.
        ValidationStatus status = null;
        logger.info("Starting validation workflow for ontology: {}", ontologyRecord);
        logger.debug("Using SHACL records: {}", shapesRecords);
        try {
            // CSDV writes its report into this dataset. Its IRI is sent to CSDV and later read
            // back with getDatasetContents.
            Resource validationDatasetIRI = catalog.getOrCreateValidationDataset(ontologyRecord, user);

            // Trigger CSDV validation
            logger.info("Triggering CSDV validation for {}", ontologyRecord);
            status = csdvClient.triggerValidation(ontologyRecord.stringValue(),
                    shapesRecords, validationDatasetIRI.stringValue());
            logger.info("CSDV validation triggered successfully. Status key: {}, Status URI: {}",
                    status.getKey(), status.getStatus());

            logger.info("Awaiting CSDV validation completion for {}", ontologyRecord);
            // Blocks this worker thread until CSDV finishes. The TimeoutException and
            // InterruptedException outcomes are handled by their own catches below.
            csdvClient.awaitValidation(status, ontologyRecord.stringValue());
            logger.info("CSDV validation completed for {}", ontologyRecord);

            logger.info("Retrieving {} SHACL shape record(s) for {}", shapesRecords.size(), ontologyRecord);
            // One model per shapes record, in the same order as shapesRecords. Each id string is
            // turned into an IRI, so a malformed id fails the job.
            var shapesModels = new ArrayList<Model>(shapesRecords.size());
            for (String shapesRecord : shapesRecords) {
                shapesModels.add(catalog.getShapesModel(catalog.getValueFactory().createIRI(shapesRecord)));
            }

            // Query for validation results
            logger.info("Querying for validation report for {}", ontologyRecord);
            // Read only after awaitValidation returns, so the report reflects the finished run.
            Model validationReport = catalog.getDatasetContents(validationDatasetIRI);
            logger.debug("Validation report contains {} statement(s)", validationReport.size());

            logger.info("Calculating star rating for {}", ontologyRecord);
            var calculatedRating = starRatingCalculator.calculate(ontologyRecord, validationReport, shapesModels);

            logger.info("Creating validation activity record for {}", ontologyRecord);
            // Recorded before the rating is published. If publishRating then throws, the catch-all
            // also records a failed activity for the same run.
            activityService.record(ontologyRecord, user, true, null);

            logger.info("Publishing rating to ontology metadata for {}", ontologyRecord);
            catalog.publishRating(ontologyRecord, calculatedRating, true);

            logger.info("✓ Validation workflow completed successfully for {}", ontologyRecord);
            logger.info("  - Star Rating: {}/5", calculatedRating);
            logger.info("  - Elapsed Time: {} seconds", Duration.between(startTime, Instant.now()).toSeconds());

        } catch (TimeoutException e) {
            logger.error("Timeout during validation workflow for {}: {}", ontologyRecord, e.getMessage());
            fail("Timeout: " + e.getMessage());
        } catch (InterruptedException e) {
            logger.warn("Validation workflow for {} was interrupted", ontologyRecord);
            // Restores the interrupt flag, for example after the pool's shutdownNow. fail still
            // runs with the flag set.
            Thread.currentThread().interrupt();
            fail("Interrupted: validation was cancelled before it completed");
        } catch (Exception e) {
            logger.error("Error during validation workflow for {}: {}",
                    ontologyRecord, e.getMessage(), e);
            // For example, an IllegalStateException with no message becomes
            // "IllegalStateException: null".
            fail(e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // Runs on every path, with status possibly null. onComplete follows it.
            csdvClient.clearStatus(status, ontologyRecord.stringValue());
            logger.info("Validation job finishing for {}", ontologyRecord);
            // Runs after the rating and activity are written, so the coordinator accepts a new
            // submission for this ontology only from this point on.
            onComplete.run();
        }
    }

    /** Marks the ontology as failed: records the failed activity and publishes a zero, failed rating. */
    private void fail(final String message) {
        // record logs and returns on its own errors, so the failed rating below is still
        // published.
        activityService.record(ontologyRecord, user, false, message);
        try {
            // The rating 0 with the false flag marks the record failed. A runtime error here is
            // only logged, so the finally block still reaches onComplete.
            catalog.publishRating(ontologyRecord, 0, false);
        } catch (RuntimeException inner) {
            logger.error("Could not mark {} as failed: {}", ontologyRecord, inner.getMessage());
        }
    }
}
