/*
 * Builds one in-memory RDF model describing a single validation run and appends it to the activity
 * dataset that the catalog supplies. Each activity subject is a fresh random UUID under the
 * sem-ops namespace, so repeated calls for the same record add separate activities rather than
 * replacing earlier ones. record logs runtime failures and returns instead of throwing them, so
 * callers, including ValidationJob's failure path, are not aborted by activity bookkeeping.
 */
package com.dratara.ontocheck.validation;

import com.dratara.ontocheck.catalog.MobiCatalogService;
import com.dratara.ontocheck.util.Vocab;
import com.mobi.jaas.api.ontologies.usermanagement.User;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records {@code sem-ops:validationActivity} entries — one per ontology per CSDV validation run —
 * into the activity dataset.
 */
@Component(service = ValidationActivityService.class, immediate = true)
public class ValidationActivityService {

    private static final Logger logger = LoggerFactory.getLogger(ValidationActivityService.class);

    /** Activity timestamps are recorded in US Eastern time. */
    private static final ZoneId ACTIVITY_ZONE = ZoneId.of("America/New_York");

    /** Timezone-less datetime pattern written as an xsd:dateTime literal. */
    private static final DateTimeFormatter ACTIVITY_TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Supplies the value and model factories, record titles, the activity dataset and the dataset
     * writes used by record.
     */
    @Reference
    MobiCatalogService catalog;

    /**
     * Records a validation activity for the given ontology.
     *
     * @param ontologyRecord the Resource of the ontology record
     * @param user           the user who initiated validation (may be null)
     * @param success        whether validation completed successfully
     * @param failureReason  the reason for failure, or null on success
     */
    public void record(final Resource ontologyRecord, final User user,
                       final boolean success, final String failureReason) {
        // The model is handed to the catalog only at the end, so a failure in any earlier step
        // writes nothing for this activity.
        try {
            ValueFactory vf = catalog.getValueFactory();
            Model activityModel = catalog.getModelFactory().createEmptyModel();

            // The namespace ends in '#', so the subject is that namespace followed directly by the
            // UUID. A new UUID on each call keeps activities distinct.
            IRI activityIRI = vf.createIRI(Vocab.SEM_OPS + UUID.randomUUID());
            activityModel.add(activityIRI, RDF.TYPE, vf.createIRI(Vocab.VALIDATION_ACTIVITY));
            // Current wall-clock time in US Eastern, formatted without an offset, so the
            // xsd:dateTime literal carries no timezone.
            activityModel.add(activityIRI, vf.createIRI(Vocab.PROV_GENERATED_AT_TIME),
                    vf.createLiteral(ZonedDateTime.now(ACTIVITY_ZONE).format(ACTIVITY_TIMESTAMP), XSD.DATETIME));
            activityModel.add(activityIRI, vf.createIRI(Vocab.RAN_ON), ontologyRecord);
            // If the title lookup throws, the whole activity is dropped and only logged.
            activityModel.add(activityIRI, vf.createIRI(Vocab.ONTOLOGY_TITLE),
                    vf.createLiteral(catalog.getRecordTitle(ontologyRecord)));
            activityModel.add(activityIRI, vf.createIRI(Vocab.VALIDATION_STATUS),
                    vf.createLiteral(success ? "success" : "failed"));

            // The reason is written only for failed runs, and a null reason becomes the literal
            // "Unknown", so a failed activity always has a failureReason triple.
            if (!success) {
                activityModel.add(activityIRI, vf.createIRI(Vocab.FAILURE_REASON),
                        vf.createLiteral(failureReason != null ? failureReason : "Unknown"));
            }

            // With a null user, neither the name nor the association is written. A user without a
            // username still gets the association to its resource.
            if (user != null) {
                user.getUsername().ifPresent(name ->
                        activityModel.add(activityIRI, vf.createIRI(Vocab.USER_NAME), vf.createLiteral(name.stringValue())));
                activityModel.add(activityIRI, vf.createIRI(Vocab.PROV_WAS_ASSOCIATED_WITH), user.getResource());
            }

            logger.info(
                    "Creating {} validation activity record for {}",
                    success ? "successful" : "failed", ontologyRecord);
            if (!success) {
                logger.debug("  - Failure reason: {}", failureReason);
            }

            // The user, possibly null, is passed through to the catalog when it looks up or
            // creates the activity dataset.
            Resource activityDatasetResource = catalog.getOrCreateActivityDataset(user);
            catalog.addToDataset(activityDatasetResource, activityModel);

            logger.info("Successfully created validation activity record {}", activityIRI);
        } catch (RuntimeException e) {
            logger.error("Failed to create validation activity record for {}: {}", ontologyRecord, e.getMessage());
            logger.debug("Activity creation error details", e);
        }
    }
}
