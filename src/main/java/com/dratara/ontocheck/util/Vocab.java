/*
 * Holds IRI strings and keywords as plain Strings; each sem-ops term is the SEM_OPS namespace with
 * a local name appended, so changing SEM_OPS changes every derived IRI. Callers turn these strings
 * into IRIs through a ValueFactory, as ValidationActivityService does.
 */
package com.dratara.ontocheck.util;

/**
 * IRIs and keywords used by ontocheck
 */
public final class Vocab {

    // sem-ops namespace
    public static final String SEM_OPS = "http://www.dratara.com/sem-ops#";

    // ontology record predicates
    public static final String STAR_RATING = SEM_OPS + "starRating";
    /**
     * Also used as the predicate that carries the "success" or "failed" literal on each validation
     * activity, not only on ontology records.
     */
    public static final String VALIDATION_STATUS = SEM_OPS + "validationStatus";

    // validation activity vocabulary
    public static final String VALIDATION_ACTIVITY = SEM_OPS + "validationActivity";
    /**
     * Links an activity to its ontology record resource; the three predicates below carry literals
     * on the same activity.
     */
    public static final String RAN_ON = SEM_OPS + "ranOn";
    public static final String ONTOLOGY_TITLE = SEM_OPS + "ontologyTitle";
    public static final String FAILURE_REASON = SEM_OPS + "failureReason";
    public static final String USER_NAME = SEM_OPS + "userName";

    // SHACL shapes
    public static final String ONTOLOGY_SHAPE = SEM_OPS + "OntologyShape";
    public static final String ENTITY_SHAPE = SEM_OPS + "EntityShape";

    // PROV-O
    public static final String PROV_GENERATED_AT_TIME = "http://www.w3.org/ns/prov#generatedAtTime";
    /**
     * Its object is the user's resource. It is written next to USER_NAME, and only when a user is
     * given.
     */
    public static final String PROV_WAS_ASSOCIATED_WITH = "http://www.w3.org/ns/prov#wasAssociatedWith";

    // Mobi catalog vocabulary
    public static final String LOCAL_CATALOG = "http://mobi.com/catalog-local";
    public static final String ONTOLOGY_RECORD_TYPE = "http://mobi.com/ontologies/ontology-editor#OntologyRecord";
    public static final String TRACKED_IDENTIFIER = "http://mobi.com/ontologies/catalog#trackedIdentifier";
    public static final String DCTERMS_TITLE = "http://purl.org/dc/terms/title";

    // SHACL
    public static final String SHACL_NS = "http://www.w3.org/ns/shacl#";

    // shared system/keywords
    public static final String SYSTEM_REPOSITORY = "system";
    public static final String ONT_STAR_KEYWORD = "ont_star";

    private Vocab() {
    }
}
