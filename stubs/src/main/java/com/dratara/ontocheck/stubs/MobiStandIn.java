/*
 * Stand-in for Mobi's services (Mobi is served by no registry): an in-memory RDF4J system
 * repository holding the local catalog's records in Mobi's vocabulary, each versioned record's
 * content in the named graph of its head commit, and one in-memory store per dataset.
 */
package com.dratara.ontocheck.stubs;

import com.mobi.catalog.api.BranchManager;
import com.mobi.catalog.api.CommitManager;
import com.mobi.catalog.api.PaginatedSearchParams;
import com.mobi.catalog.api.PaginatedSearchResults;
import com.mobi.catalog.api.RecordManager;
import com.mobi.catalog.api.ThingManager;
import com.mobi.catalog.api.ontologies.mcat.MasterBranch;
import com.mobi.catalog.api.ontologies.mcat.Record;
import com.mobi.catalog.api.ontologies.mcat.RecordFactory;
import com.mobi.catalog.api.record.config.OperationConfig;
import com.mobi.catalog.api.record.config.RecordCreateSettings;
import com.mobi.catalog.api.record.config.RecordOperationConfig;
import com.mobi.catalog.config.CatalogConfigProvider;
import com.mobi.dataset.api.DatasetConnection;
import com.mobi.dataset.api.DatasetManager;
import com.mobi.dataset.api.DatasetUtilsService;
import com.mobi.dataset.api.builder.OntologyIdentifier;
import com.mobi.dataset.api.record.config.DatasetRecordCreateSettings;
import com.mobi.dataset.ontology.dataset.DatasetRecord;
import com.mobi.jaas.api.engines.EngineManager;
import com.mobi.jaas.api.ontologies.usermanagement.User;
import com.mobi.ontology.core.api.Ontology;
import com.mobi.ontology.core.api.OntologyManager;
import com.mobi.ontology.core.api.ontologies.ontologyeditor.OntologyRecordFactory;
import com.mobi.rdf.orm.OrmFactory;
import com.mobi.rdf.orm.Thing;
import com.mobi.shapes.api.ShapesGraph;
import com.mobi.shapes.api.ShapesGraphManager;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.LinkedHashModelFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.vocabulary.DCTERMS;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.base.RepositoryConnectionWrapper;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

/**
 * The catalog, record, branch, commit, ontology, shapes graph, dataset and user services of Mobi,
 * in memory.
 */
public class MobiStandIn implements CatalogConfigProvider, RecordManager, ThingManager, BranchManager,
        CommitManager, OntologyManager, ShapesGraphManager, DatasetManager, DatasetUtilsService, EngineManager {

    static final String MCAT = "http://mobi.com/ontologies/catalog#";
    static final String DATASET = "http://mobi.com/ontologies/dataset#";
    static final String ONTOLOGY_RECORD = "http://mobi.com/ontologies/ontology-editor#OntologyRecord";
    static final String SHAPES_GRAPH_RECORD = "http://mobi.com/ontologies/shapes-graph-editor#ShapesGraphRecord";
    static final IRI USERNAME = SimpleValueFactory.getInstance()
            .createIRI("http://mobi.com/ontologies/user/management#username");

    /** Builds records of every type. */
    public final RecordFactory recordFactory = ThingImpl::new;
    /** Builds ontology records. */
    public final OntologyRecordFactory ontologyRecordFactory = ThingImpl::new;

    private final ValueFactory vf = SimpleValueFactory.getInstance();
    private final Repository repository = new SailRepository(new MemoryStore());
    private final IRI catalog = vf.createIRI("http://mobi.com/catalog-local");
    private final Map<Resource, Repository> datasets = new ConcurrentHashMap<>();
    private final User admin;

    /**
     * Starts an empty catalog with one user, admin.
     */
    public MobiStandIn() {
        repository.init();
        IRI user = vf.createIRI("http://mobi.com/users/admin");
        Model model = new LinkedHashModel();
        model.add(user, RDF.TYPE, vf.createIRI("http://mobi.com/ontologies/user/management#User"));
        model.add(user, USERNAME, vf.createLiteral("admin"));
        admin = new ThingImpl(user, model);
        try (RepositoryConnection conn = repository.getConnection()) {
            conn.add(model);
        }
    }

    // ---- loading, for the host launcher and the tests ----

    /** @return the new ontology record versioning the ontology */
    public Resource addOntologyRecord(final Model ontology) {
        return addVersionedRecord(ONTOLOGY_RECORD, ontology);
    }

    /** @return the new shapes graph record versioning the shapes graph */
    public Resource addShapesGraphRecord(final Model shapes) {
        return addVersionedRecord(SHAPES_GRAPH_RECORD, shapes);
    }

    /** @return the new dataset record holding the data, linked to the head of the ontology record */
    public Resource addDatasetRecord(final Model data, final Resource ontologyRecord) {
        IRI dataset = vf.createIRI("https://mobi.com/datasets#" + UUID.randomUUID());
        try (RepositoryConnection conn = repository.getConnection()) {
            MasterBranch master = getMasterBranch(catalog, ontologyRecord, conn);
            RecordOperationConfig config = new OperationConfig()
                    .set(RecordCreateSettings.CATALOG_ID, catalog.stringValue())
                    .set(RecordCreateSettings.RECORD_TITLE, "Data of " + ontologyRecord)
                    .set(RecordCreateSettings.RECORD_PUBLISHERS, Set.of(admin))
                    .set(DatasetRecordCreateSettings.DATASET, dataset.stringValue())
                    .set(DatasetRecordCreateSettings.ONTOLOGIES, Set.of(new OntologyIdentifier(ontologyRecord,
                            master.getResource(), getHeadCommitIRI(master), vf, new LinkedHashModelFactory())));
            Resource record = createRecord(admin, config, DatasetRecord.class, conn).getResource();
            try (DatasetConnection datasetConn = getConnection(record)) {
                datasetConn.add(data);
            }
            return record;
        }
    }

    private Resource addVersionedRecord(final String type, final Model content) {
        String id = UUID.randomUUID().toString();
        IRI record = vf.createIRI("https://mobi.com/records#" + id);
        IRI branch = vf.createIRI("https://mobi.com/branches#" + id);
        IRI commit = vf.createIRI("https://mobi.com/commits#" + id);
        Resource tracked = Models.subject(content.filter(null, RDF.TYPE, OWL.ONTOLOGY)).orElse(record);
        String title = Models.objectString(content.filter(tracked, DCTERMS.TITLE, null))
                .or(() -> Models.objectString(content.filter(tracked, RDFS.LABEL, null)))
                .orElse(tracked.stringValue());
        try (RepositoryConnection conn = repository.getConnection()) {
            conn.add(record, RDF.TYPE, vf.createIRI(MCAT, "Record"));
            conn.add(record, RDF.TYPE, vf.createIRI(MCAT, "VersionedRDFRecord"));
            conn.add(record, RDF.TYPE, vf.createIRI(type));
            conn.add(record, vf.createIRI(MCAT, "catalog"), catalog);
            conn.add(record, DCTERMS.TITLE, vf.createLiteral(title));
            conn.add(record, DCTERMS.PUBLISHER, admin.getResource());
            conn.add(record, vf.createIRI(MCAT, "trackedIdentifier"), tracked);
            conn.add(record, vf.createIRI(MCAT, "masterBranch"), branch);
            conn.add(branch, RDF.TYPE, vf.createIRI(MCAT, "MasterBranch"));
            conn.add(branch, vf.createIRI(MCAT, "head"), commit);
            conn.add(commit, RDF.TYPE, vf.createIRI(MCAT, "Commit"));
            conn.add(content, commit);
        }
        return record;
    }

    // ---- CatalogConfigProvider ----

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public IRI getLocalCatalogIRI() {
        return catalog;
    }

    // ---- ThingManager ----

    @Override
    public <T extends Thing> Optional<T> optObject(final Resource id, final OrmFactory<T> factory,
                                                   final RepositoryConnection conn) {
        Model model = QueryResults.asModel(conn.getStatements(id, null, null, (Resource) null));
        return model.isEmpty() ? Optional.empty() : Optional.of(factory.getExisting(id, model));
    }

    @Override
    public <T extends Thing> T getExpectedObject(final Resource id, final OrmFactory<T> factory,
                                                 final RepositoryConnection conn) {
        return optObject(id, factory, conn).orElseThrow(() -> new IllegalArgumentException("No object " + id));
    }

    // ---- RecordManager ----

    @Override
    public PaginatedSearchResults<Record> findRecord(final Resource catalogId, final PaginatedSearchParams params,
                                                     final RepositoryConnection conn) {
        Comparator<Record> order = Comparator.comparing(record -> params.sortBy() == null ? ""
                : record.getProperty(params.sortBy()).map(value -> value.stringValue()).orElse(""));
        List<Record> records = QueryResults.asModel(conn.getStatements(null, vf.createIRI(MCAT, "catalog"), catalogId))
                .subjects().stream()
                .filter(id -> params.typeFilter().isEmpty()
                        || params.typeFilter().stream().anyMatch(type -> conn.hasStatement(id, RDF.TYPE, type, false)))
                .map(id -> getExpectedObject(id, recordFactory, conn))
                .sorted(params.ascending() ? order : order.reversed())
                .toList();
        int from = Math.min(params.offset(), records.size());
        int to = (int) Math.min((long) from + params.limit(), records.size());
        return new PaginatedSearchResults<>(records.subList(from, to), records.size());
    }

    @Override
    public <T extends Record> void updateRecord(final Resource catalogId, final T record,
                                                final RepositoryConnection conn) {
        // The catalog id is ignored here, so the record is replaced even if it is in no catalog or
        // in another one, whereas Mobi first checks that the record belongs to the given catalog.
        conn.remove(record.getResource(), null, null, (Resource) null);
        conn.add(record.getModel());
    }

    /**
     * Creates a dataset record, the only kind OntoCheck creates, with its dataset and ontology links.
     */
    @Override
    public <T extends Record> T createRecord(final User user, final RecordOperationConfig config,
                                             final Class<T> recordClass, final RepositoryConnection conn) {
        IRI record = vf.createIRI("https://mobi.com/records#" + UUID.randomUUID());
        Model model = new LinkedHashModel();
        model.add(record, RDF.TYPE, vf.createIRI(MCAT, "Record"));
        model.add(record, RDF.TYPE, vf.createIRI(DATASET, "DatasetRecord"));
        model.add(record, vf.createIRI(MCAT, "catalog"), vf.createIRI(config.get(RecordCreateSettings.CATALOG_ID)));
        model.add(record, DCTERMS.TITLE, vf.createLiteral(config.get(RecordCreateSettings.RECORD_TITLE)));
        Optional.ofNullable(config.get(RecordCreateSettings.RECORD_DESCRIPTION))
                .ifPresent(description -> model.add(record, DCTERMS.DESCRIPTION, vf.createLiteral(description)));
        Optional.ofNullable(config.get(RecordCreateSettings.RECORD_KEYWORDS)).orElse(Set.of())
                .forEach(keyword -> model.add(record, vf.createIRI(MCAT, "keyword"), vf.createLiteral(keyword)));
        model.add(record, DCTERMS.PUBLISHER, user.getResource());
        model.add(record, vf.createIRI(DATASET, "dataset"),
                vf.createIRI(config.get(DatasetRecordCreateSettings.DATASET)));
        Optional.ofNullable(config.get(DatasetRecordCreateSettings.REPOSITORY_ID))
                .ifPresent(repositoryId -> model.add(record, vf.createIRI(DATASET, "repository"),
                        vf.createLiteral(repositoryId)));
        Optional.ofNullable(config.get(DatasetRecordCreateSettings.ONTOLOGIES)).orElse(Set.of())
                .forEach(identifier -> {
                    model.add(record, vf.createIRI(DATASET, "ontology"), identifier.getNode());
                    conn.add(identifier.getStatements());
                });
        conn.add(model);
        return recordClass.cast(new ThingImpl(record, model));
    }

    // ---- BranchManager and CommitManager ----

    @Override
    public MasterBranch getMasterBranch(final Resource catalogId, final Resource recordId,
                                        final RepositoryConnection conn) {
        Resource branch = Models.objectResource(QueryResults.asModel(
                        conn.getStatements(recordId, vf.createIRI(MCAT, "masterBranch"), null)))
                .orElseThrow(() -> new IllegalArgumentException("Record " + recordId + " has no master branch"));
        return getExpectedObject(branch, ThingImpl::new, conn);
    }

    @Override
    public Resource getHeadCommitIRI(final MasterBranch branch) {
        return branch.getProperty(vf.createIRI(MCAT, "head")).map(Resource.class::cast)
                .orElseThrow(() -> new IllegalArgumentException("Branch " + branch.getResource() + " has no head"));
    }

    // ---- OntologyManager and ShapesGraphManager ----

    @Override
    public Optional<Ontology> retrieveOntology(final Resource recordId) {
        return headContent(recordId, ONTOLOGY_RECORD).map(StoredOntology::new);
    }

    @Override
    public Optional<ShapesGraph> retrieveShapesGraph(final Resource recordId) {
        return headContent(recordId, SHAPES_GRAPH_RECORD).map(model -> () -> model);
    }

    /** @return the content at the head commit of a record of the given type, without its graph name */
    private Optional<Model> headContent(final Resource recordId, final String type) {
        try (RepositoryConnection conn = repository.getConnection()) {
            if (!conn.hasStatement(recordId, RDF.TYPE, vf.createIRI(type), false)) {
                return Optional.empty();
            }
            Resource commit = getHeadCommitIRI(getMasterBranch(catalog, recordId, conn));
            Model content = new LinkedHashModel();
            conn.getStatements(null, null, null, commit).forEach(st ->
                    content.add(st.getSubject(), st.getPredicate(), st.getObject()));
            return Optional.of(content);
        }
    }

    /** An ontology over the statements of its commit. */
    private record StoredOntology(Model asModel) implements Ontology {
        @Override
        public Set<IRI> getImportedOntologyIRIs() {
            return Models.objectIRIs(asModel.filter(null, OWL.IMPORTS, null));
        }
    }

    // ---- DatasetManager and DatasetUtilsService ----

    @Override
    public DatasetConnection getConnection(final Resource datasetRecord) {
        try (RepositoryConnection conn = repository.getConnection()) {
            return connect(Models.objectResource(QueryResults.asModel(
                            conn.getStatements(datasetRecord, vf.createIRI(DATASET, "dataset"), null)))
                    .orElseThrow(() -> new IllegalArgumentException("No dataset record " + datasetRecord)));
        }
    }

    /** Every dataset lives in the one repository here, whatever the repository id. */
    @Override
    public DatasetConnection getConnection(final Resource dataset, final String repositoryId) {
        try (RepositoryConnection conn = repository.getConnection()) {
            if (!conn.hasStatement(null, vf.createIRI(DATASET, "dataset"), dataset, false)) {
                throw new IllegalArgumentException("No dataset " + dataset + " in repository " + repositoryId);
            }
        }
        return connect(dataset);
    }

    private DatasetConnection connect(final Resource dataset) {
        Repository store = datasets.computeIfAbsent(dataset, key -> {
            Repository created = new SailRepository(new MemoryStore());
            created.init();
            return created;
        });
        return new StoredDatasetConnection(store);
    }

    @Override
    public void safeClearDataset(final Resource datasetRecord) {
        try (DatasetConnection conn = getConnection(datasetRecord)) {
            conn.clear();
        }
    }

    @Override
    public void safeDeleteDataset(final Resource datasetRecord, final User user) {
        try (RepositoryConnection conn = repository.getConnection()) {
            Model record = QueryResults.asModel(conn.getStatements(datasetRecord, null, null));
            Models.objectResource(record.filter(datasetRecord, vf.createIRI(DATASET, "dataset"), null))
                    .map(datasets::remove).ifPresent(Repository::shutDown);
            record.filter(datasetRecord, vf.createIRI(DATASET, "ontology"), null).objects()
                    .forEach(link -> conn.remove((Resource) link, null, null));
            conn.remove(datasetRecord, null, null);
        }
    }

    /** A connection to the store of one dataset. */
    private static class StoredDatasetConnection extends RepositoryConnectionWrapper implements DatasetConnection {
        StoredDatasetConnection(final Repository store) {
            super(store, store.getConnection());
        }
    }

    // ---- EngineManager ----

    @Override
    public Optional<User> retrieveUser(final String username) {
        // Only the admin user made in the constructor can be found in this stub, and any other
        // username gives an empty result, unlike Mobi's engine manager, which looks the name up in
        // its registered user engines.
        return admin.getUsername().filter(name -> name.stringValue().equals(username)).map(name -> admin);
    }
}
