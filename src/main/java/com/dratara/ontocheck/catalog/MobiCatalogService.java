/*
 * Gives OntoCheck one entry point to Mobi's catalog, ontology, shapes and dataset services, all
 * reached through the catalog repository. It lists ontology records page by page and writes star
 * ratings and validation status back onto them. It finds or creates dataset records for validation
 * data: one per ontology, at an IRI derived from the record, and one shared activity dataset whose
 * IRI comes from configuration. Creation reuses the same dataset-record lookup and links in the
 * SHACL ontology record when exactly one is found. Reads and writes on datasets go through the
 * dataset record's IRI, not the dataset IRI.
 */
package com.dratara.ontocheck.catalog;

import com.dratara.ontocheck.config.OntocheckValidationConfig;
import com.dratara.ontocheck.util.SparqlQueries;
import com.dratara.ontocheck.util.Vocab;
import com.mobi.catalog.api.BranchManager;
import com.mobi.catalog.api.CommitManager;
import com.mobi.catalog.api.PaginatedSearchParams;
import com.mobi.catalog.api.PaginatedSearchResults;
import com.mobi.catalog.api.RecordManager;
import com.mobi.catalog.api.ThingManager;
import com.mobi.catalog.api.ontologies.mcat.MasterBranch;
import com.mobi.catalog.api.ontologies.mcat.RecordFactory;
import com.mobi.catalog.api.record.config.OperationConfig;
import com.mobi.catalog.api.record.config.RecordCreateSettings;
import com.mobi.catalog.api.record.config.RecordOperationConfig;
import com.mobi.catalog.config.CatalogConfigProvider;
import com.mobi.dataset.api.DatasetConnection;
import com.mobi.dataset.api.DatasetManager;
import com.mobi.dataset.api.builder.OntologyIdentifier;
import com.mobi.dataset.api.record.config.DatasetRecordCreateSettings;
import com.mobi.dataset.ontology.dataset.DatasetRecord;
import com.mobi.jaas.api.ontologies.usermanagement.User;
import com.mobi.ontology.core.api.Ontology;
import com.mobi.ontology.core.api.OntologyManager;
import com.mobi.ontology.core.api.ontologies.ontologyeditor.OntologyRecord;
import com.mobi.ontology.core.api.ontologies.ontologyeditor.OntologyRecordFactory;
import com.mobi.shapes.api.ShapesGraph;
import com.mobi.shapes.api.ShapesGraphManager;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.ModelFactory;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.DynamicModelFactory;
import org.eclipse.rdf4j.model.impl.ValidatingValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin wrapper around the Mobi OSGi services OntoCheck needs: catalog
 * traversal (records, ontologies, shapes), rating publication, and local data
 * services for per-ontology validation datasets and the shared validation
 * activity dataset.
 */
@Component(
    immediate = true,
    service = MobiCatalogService.class,
    configurationPid = OntocheckValidationConfig.PID,
    configurationPolicy = ConfigurationPolicy.OPTIONAL
)
public class MobiCatalogService {

    private static final Logger logger = LoggerFactory.getLogger(MobiCatalogService.class);

    /**
     * Serves as both the page limit and the end-of-data test in listOntologyRecords.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * ValidatingValueFactory checks IRI syntax, so a malformed configured or derived IRI string
     * fails at createIRI, not later in a query.
     */
    private final ValueFactory vf = new ValidatingValueFactory();
    private final ModelFactory mf = new DynamicModelFactory();

    @Reference
    CatalogConfigProvider configProvider;

    @Reference
    RecordManager recordManager;

    @Reference
    ThingManager thingManager;

    @Reference
    BranchManager branchManager;

    @Reference
    CommitManager commitManager;

    @Reference
    RecordFactory recordFactory;

    @Reference
    OntologyRecordFactory ontologyRecordFactory;

    @Reference
    OntologyManager ontologyManager;

    @Reference
    ShapesGraphManager shapesGraphManager;

    @Reference
    DatasetManager datasetManager;

    /**
     * Holds the shared activity dataset IRI string from configuration, read by findActivityDataset
     * and getOrCreateActivityDataset.
     */
    private String validationDataset;

    public ValueFactory getValueFactory() {
        return vf;
    }

    public ModelFactory getModelFactory() {
        return mf;
    }

    @Activate
    @Modified
    void activate(final OntocheckValidationConfig validationConfig) {
        this.validationDataset = validationConfig.mobiValidationDataset();
        logger.info("Pulled validationDataset={} from OntoCheck configuration:",
                validationConfig.mobiValidationDataset());
    }

    /** @return The record IRIs of all ontology records in the local catalog. */
    public List<Resource> listOntologyRecords() {
        List<Resource> records = new ArrayList<>();
        // A single connection is reused for every page request.
        try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {
            int total;
            List<com.mobi.catalog.api.ontologies.mcat.Record> results;
            // Each page starts at records.size(), so offsets advance by whatever was actually
            // returned. The loop stops on a short page or once total is reached. With 120 records
            // the pages hold 50, 50 and 20, and the short third page ends the loop. With exactly
            // 100 records, the check records.size() < total stops it after the second page without
            // an empty third request.
            do {
                PaginatedSearchParams params = new PaginatedSearchParams.Builder()
                        .typeFilter(List.of(vf.createIRI(Vocab.ONTOLOGY_RECORD_TYPE)))
                        .sortBy(vf.createIRI(Vocab.DCTERMS_TITLE)).ascending(true)
                        .offset(records.size()).limit(PAGE_SIZE).build();
                PaginatedSearchResults<com.mobi.catalog.api.ontologies.mcat.Record> page =
                        recordManager.findRecord(configProvider.getLocalCatalogIRI(), params, conn);
                total = page.totalSize();
                results = page.page();
                results.forEach(record -> records.add(record.getResource()));
            } while (results.size() >= PAGE_SIZE && records.size() < total);
        }
        logger.debug("Identified {} ontology records in the local catalog", records.size());
        return records;
    }

    public Optional<com.mobi.catalog.api.ontologies.mcat.Record> getRecord(final Resource recordIri) {
        try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {
            // Returns empty instead of failing when no record exists at that IRI.
            return thingManager.optObject(recordIri, recordFactory, conn);
        }
    }

    public String getRecordTitle(final Resource recordIri) {
        // Falls back to "Unknown" both when the record is missing and when it has no
        // dcterms:title.
        return getRecord(recordIri)
                .flatMap(record -> record.getProperty(vf.createIRI(Vocab.DCTERMS_TITLE)))
                .map(Value::stringValue)
                .orElse("Unknown");
    }

    /**
     * Records the star rating (when earned) and the success/failed validation
     * status on the ontology record.
     */
    public void publishRating(final Resource recordIri, final int rating, final boolean success) {
        // getExpectedObject reads the record as an OntologyRecord.
        try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {
            OntologyRecord record = thingManager.getExpectedObject(recordIri, ontologyRecordFactory, conn);
            // The rating is written only on success, so a failed run leaves any earlier rating
            // untouched while the status changes to "failed".
            if (success) {
                // A BigInteger literal is typed xsd:integer.
                record.setProperty(vf.createLiteral(BigInteger.valueOf(rating)),
						vf.createIRI(Vocab.STAR_RATING));
            }
            record.setProperty(vf.createLiteral(success ? "success" : "failed"),
					vf.createIRI(Vocab.VALIDATION_STATUS));
            // Changes to the record object only persist once updateRecord writes it back to the
            // local catalog.
            recordManager.updateRecord(configProvider.getLocalCatalogIRI(), record, conn);
        }
        logger.info("Published validation outcome for {}: status={}, rating={}", recordIri,
                success ? "success" : "failed",
                success ? rating : "unchanged");
    }

    // ---------------------------------------------------------------------
    // Ontology / shapes graph content
    // ---------------------------------------------------------------------

    /** @return The model of the record's ontology. */
    public Model getOntologyModel(final Resource recordIri) {
        // Throws IllegalStateException when the ontology for the record cannot be retrieved,
        // rather than returning an empty model.
        return ontologyManager.retrieveOntology(recordIri)
                .map(Ontology::asModel)
                .orElseThrow(() -> new IllegalStateException(
                        "Could not retrieve ontology for record " + recordIri));
    }

    /** @return The IRIs the ontology declares as owl:imports. */
    public Set<String> getOntologyImports(final Resource recordIri) {
        Ontology ontology = ontologyManager.retrieveOntology(recordIri)
                .orElseThrow(() -> new IllegalStateException(
                        "Could not retrieve ontology for record " + recordIri));
        // LinkedHashSet keeps the order the ontology reports and collapses duplicate import IRIs.
        Set<String> imports = new LinkedHashSet<>();
        ontology.getImportedOntologyIRIs().forEach(iri -> imports.add(iri.stringValue()));
        return imports;
    }

    public Model getShapesModel(final Resource shapesRecordIri) {
        // Fails with IllegalStateException when no shapes graph exists for the record.
        return shapesGraphManager.retrieveShapesGraph(shapesRecordIri)
                .map(ShapesGraph::getModel)
                .orElseThrow(() -> new IllegalStateException(
                        "Could not retrieve shapes graph for record " + shapesRecordIri));
    }

    // ---------------------------------------------------------------------
    // Per-ontology validation datasets
    // ---------------------------------------------------------------------

    /** @return The canonical IRI of the validation dataset for an ontology record. */
    public IRI validationDatasetIri(final Resource ontologyRecordIri) {
        // The IRI is derived rather than stored: a record IRI R always maps to R + "/validation",
        // so lookup and creation agree without any extra bookkeeping.
        return vf.createIRI(ontologyRecordIri.stringValue() + "/validation");
    }

	/**
	 * Finds the dataset record that manages the given dataset, if one exists.
	 */
	public Optional<Resource> findDatasetRecord(final IRI datasetIri) {
		try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {
			TupleQuery query = conn.prepareTupleQuery(SparqlQueries.DATASET_RECORD_BY_DATASET);
			// Binds ?dataset to the dataset IRI; the query's ?record column holds the managing
			// dataset record.
			query.setBinding("dataset", datasetIri);
			try (TupleQueryResult result = query.evaluate()) {
				if (!result.hasNext()) {
					return Optional.empty();
				}
				// Only the first row is used. Any further rows just log a warning, and which row
				// comes first depends on how the query is evaluated.
				Resource record = (Resource) result.next().getValue("record");
				if (result.hasNext()) {
					logger.warn("Multiple dataset records manage dataset {}; using {}", datasetIri, record);
				}
				return Optional.of(record);
			}
		}
	}

	/**
	 * Returns the dataset record IRI, which is the handle the dataset operations below expect.
	 */
	public Optional<Resource> findValidationDataset(final Resource ontologyRecordIri) {
        return findDatasetRecord(validationDatasetIri(ontologyRecordIri));
    }

    /**
     * @return The existing or newly created dataset for a SHACL validation report.  Requires a Mobi user
     * (for record ownership).
     */
    public Resource getOrCreateValidationDataset(final Resource ontologyRecordIri, final User user) {
        final IRI datasetIri = validationDatasetIri(ontologyRecordIri);
		// The lookup runs before creation, so repeated calls return the same record instead of
		// adding another.
		Optional<Resource> existing = findDatasetRecord(datasetIri);
		if (existing.isPresent()) {
			logger.debug("Dataset entry for SHACL validation report already exists for ontology: {} -> {}", ontologyRecordIri, existing.get());
			return existing.get();
		}
		// If the ontology record has no title, the names become "Unknown - SHACL Validation
		// Report" and so on. For a title "Pizza", the record title is "Pizza - SHACL Validation
		// Report".
		String title = getRecordTitle(ontologyRecordIri);
		return createDataset(datasetIri,
				title  + " - SHACL Validation Report",
				"SHACL Validation Report Dataset for \"" + title + "\" (ontology record: "
				+ ontologyRecordIri + ")", user);
    }

    // ---------------------------------------------------------------------
    // Shared validation activity dataset
    // ---------------------------------------------------------------------

    public Optional<Resource> findActivityDataset() {
        // Unlike the per-ontology datasets, this IRI is the single configured value shared by all
        // ontologies.
        return findDatasetRecord(vf.createIRI(validationDataset));
    }

    /** @return The existing or newly created shared validation activity dataset */
    public Resource getOrCreateActivityDataset(final User user) {
        final IRI datasetIri = vf.createIRI(validationDataset);
		Optional<Resource> existing = findDatasetRecord(datasetIri);
		if (existing.isPresent()) {
			logger.debug("Dataset entry for validation activity already exists -> {}", existing.get());
			return existing.get();
		}
		// Reached only when no dataset record manages the configured IRI yet.
		return createDataset(datasetIri, "Validation Activity Dataset", "Dataset for containing validation activities", user);
    }

    /** Creates a dataset record, linked to SHACL ontology if it is in Mobi. */
    private Resource createDataset(final IRI datasetIri, final String title, final String description,
                                   final User user) {
        // The user becomes the record's publisher, so a null user is rejected before anything is
        // written.
        if (user == null) {
            throw new IllegalStateException("Cannot create dataset " + datasetIri
                    + ": a Mobi user is required to own the record");
        }

		// Both keywords get set: the OntoCheck keyword, and the dataset IRI so the record can be
		// found by it. The dataset itself is placed in the system repository.
		RecordOperationConfig config = new OperationConfig()
				.set(RecordCreateSettings.CATALOG_ID, configProvider.getLocalCatalogIRI().stringValue())
				.set(RecordCreateSettings.RECORD_TITLE, title)
				.set(RecordCreateSettings.RECORD_DESCRIPTION, description)
				.set(RecordCreateSettings.RECORD_KEYWORDS, Set.of(Vocab.ONT_STAR_KEYWORD, datasetIri.stringValue()))
				.set(RecordCreateSettings.RECORD_PUBLISHERS, Set.of(user))
				.set(DatasetRecordCreateSettings.DATASET, datasetIri.stringValue())
				.set(DatasetRecordCreateSettings.REPOSITORY_ID, Vocab.SYSTEM_REPOSITORY);

        // Linking the SHACL ontology is optional; when it is absent or ambiguous, the dataset is
        // still created and a warning is logged.
        findShaclOntologyIdentifier().ifPresentOrElse(
                identifier -> config.set(DatasetRecordCreateSettings.ONTOLOGIES, Set.of(identifier)),
                () -> logger.warn("No SHACL ontology record found! Creating dataset {} without it."
						+ " Please import the SHACL ontology into Mobi.", datasetIri));

        try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {
            // Returns the new record's IRI, not datasetIri; the dataset methods below expect that
            // record IRI.
            DatasetRecord created = recordManager.createRecord(user, config, DatasetRecord.class, conn);
			logger.info("Successfully created dataset {} -> record {}", datasetIri, created.getResource());
            return created.getResource();
        }
    }

	/** Finds the ontology record in Mobi cataloging the SHACL vocabulary, if present. */
    private Optional<OntologyIdentifier> findShaclOntologyIdentifier() {
        try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {
            // The record type, tracking predicate and SHACL namespace are bound as variables, so
            // the query text itself holds no IRIs.
            TupleQuery query = conn.prepareTupleQuery(
					"SELECT ?record WHERE { ?record a ?recordType ; ?tracks ?shacl . }");
			query.setBinding("recordType", vf.createIRI(Vocab.ONTOLOGY_RECORD_TYPE));
            query.setBinding("tracks", vf.createIRI(Vocab.TRACKED_IDENTIFIER));
            query.setBinding("shacl", vf.createIRI(Vocab.SHACL_NS));
            Resource recordIri;
            try (TupleQueryResult result = query.evaluate()) {
                if (!result.hasNext()) {
					return Optional.empty();
				}
                recordIri = (Resource) result.next().getValue("record");
				// Unlike findDatasetRecord, which picks the first match, ambiguity here yields
				// empty so no arbitrary record is linked.
				if (result.hasNext()) {
					logger.warn("More than one ontology record tracks the SHACL vocabulary;"
							+ " not linking any of them to new datasets");
					return Optional.empty();
				}
            }
			// The master branch head commit pins the SHACL ontology at its current state for the
			// new dataset record.
			MasterBranch master = branchManager.getMasterBranch(configProvider.getLocalCatalogIRI(), recordIri, conn);
            Resource commit = commitManager.getHeadCommitIRI(master);
            logger.debug("Identified ontology record for SHACL: {}", recordIri);
            return Optional.of(new OntologyIdentifier(recordIri, master.getResource(), commit, vf, mf));
        } catch (RuntimeException e) {
            logger.warn("Issue looking up the SHACL ontology record in Mobi: {}", e.getMessage());
            return Optional.empty();
        }
    }

    // ---------------------------------------------------------------------
    // Dataset operations
    // ---------------------------------------------------------------------

    /** @return The contents of the dataset. */
    public Model getDatasetContents(final Resource datasetRecord) {
        try (DatasetConnection conn = datasetManager.getConnection(datasetRecord)) {
			GraphQuery query = conn.prepareGraphQuery(SparqlQueries.CONSTRUCT_DATASET);
            // QueryResults.asModel reads the whole result into a model built by mf before the try
            // block closes the connection, so the returned model stays usable afterwards.
            return QueryResults.asModel(query.evaluate(), mf);
        }
    }

    public Model constructFromDataset(final Resource datasetRecord, final String graphQuery) {
        try (DatasetConnection conn = datasetManager.getConnection(datasetRecord)) {
            return QueryResults.asModel(conn.prepareGraphQuery(graphQuery).evaluate(), mf);
        }
    }

    public Optional<Value> selectFromDataset(final Resource datasetRecord, final String tupleQuery,
                                             final String variable) {
        // The connection and the result are both closed when the block ends, in reverse order of
        // opening. Only the first row is read.
        try (DatasetConnection conn = datasetManager.getConnection(datasetRecord);
             TupleQueryResult result = conn.prepareTupleQuery(tupleQuery).evaluate()) {
            return result.hasNext()
                    ? Optional.ofNullable(result.next().getValue(variable))
                    : Optional.empty();
        }
    }

    public void addToDataset(final Resource datasetRecord, final Model data) {
        try (DatasetConnection conn = datasetManager.getConnection(datasetRecord)) {
            conn.add(data);
        }
		logger.info("Successfully added {} statement(s) to dataset record: {}", data.size(), datasetRecord);
    }

    public void clearDataset(final Resource datasetRecord) {
        // Clearing goes through the dataset manager's safe clear and leaves the dataset record in
        // place.
        datasetManager.safeClearDataset(datasetRecord);
		logger.info("Successfully cleared dataset record: {}", datasetRecord);
    }

    /** Deletes the dataset record through the dataset manager's safe delete. */
    public void deleteDataset(final Resource datasetRecord, final User user) {
        datasetManager.safeDeleteDataset(datasetRecord, user);
		logger.info("Successfully deleted dataset record: {}", datasetRecord);
    }

    /** @return all validation activities logged in the shared activity dataset. */
    public Model queryValidationActivities() {
        Optional<Resource> dataset = findActivityDataset();
        // Reading never creates the activity dataset; when none exists yet, the result is an empty
        // model instead of an error.
        if (dataset.isEmpty()) {
            logger.debug("No validation activity dataset exists yet");
            return mf.createEmptyModel();
        }
        return constructFromDataset(dataset.get(), SparqlQueries.VALIDATION_ACTIVITIES);
    }

    // ---------------------------------------------------------------------
    // System repository access
    // ---------------------------------------------------------------------

    /**
     * Runs a SELECT query with its ?record variable bound to the given record
     * against the catalog repository, returning the number of rows.
     */
    public int countSystemQueryResults(final String tupleQuery, final Resource record) {
        // Every row is counted, so a query returning three rows for the record gives 3, and no
        // rows gives 0.
        int count = 0;
        try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {
            TupleQuery query = conn.prepareTupleQuery(tupleQuery);
            // The query text must use ?record for this binding to restrict it to the given record.
            query.setBinding("record", record);
            try (TupleQueryResult result = query.evaluate()) {
                while (result.hasNext()) {
                    result.next();
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * @return The IRIs of every ontology present in the local catalog's system repository.
     */
    public Set<String> listSystemOntologyIris() {
        Set<String> iris = new LinkedHashSet<>();
        try (RepositoryConnection conn = configProvider.getRepository().getConnection();
             TupleQueryResult result = conn.prepareTupleQuery(SparqlQueries.SYSTEM_ONTOLOGY_IRIS).evaluate()) {
            while (result.hasNext()) {
                BindingSet bindings = result.next();
                Value ontology = bindings.getValue("ontology");
                // Rows that leave ?ontology unbound are skipped, and repeated IRIs collapse in the
                // set, which keeps first-seen order.
                if (ontology != null) {
                    iris.add(ontology.stringValue());
                }
            }
        }
        return iris;
    }

}
