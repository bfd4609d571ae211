package com.dratara.ontocheck.util;

import com.mobi.exception.MobiException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Externalized SPARQL query constants loaded from classpath resources
 */
public final class SparqlQueries {

    /**
     * Each query is read once, during class initialization. A missing or unreadable resource
     * throws from the static initializer, so the class fails to load instead of exposing a null
     * query.
     */
    public static final String NODE_SHAPE_FAILURES = load("node_shape_failures.rq");
    public static final String LIST_OWL_ONTOLOGIES = load("list_owl_ontologies.rq");
    public static final String LIST_DATATYPE_PROPERTIES = load("list_datatype_properties.rq");
    public static final String LIST_OBJECT_PROPERTIES = load("list_object_properties.rq");
    public static final String ONTOLOGY_IRI = load("ontology_iri.rq");
    public static final String IMPORTING_ONTOLOGIES = load("importing_ontologies.rq");
    public static final String LINKED_DATASETS = load("linked_datasets.rq");
    public static final String SYSTEM_ONTOLOGY_IRIS = load("system_ontology_iris.rq");
    public static final String DATASET_RECORD_BY_DATASET = load("dataset_record_by_dataset.rq");
    /** Template: {@code %OFFSET%} is replaced by the requested offset. */
    private static final String FAILED_ENTITIES = load("failed_entities.rq");
    public static final String FAILED_ENTITIES_COUNT = load("failed_entities_count.rq");
    public static final String CONSTRUCT_DATASET = load("construct_dataset.rq");
    public static final String VALIDATION_ACTIVITIES = load("get_validation_activities.rq");

    /**
     * Returns the failed-entity query with the {@code %OFFSET%} placeholder filled in.
     *
     * @param offset starting offset; clamped to be non-negative
     * @return the runnable query text
     */
    public static String failedEntities(int offset) {
        // Negative offsets become 0; for example, failedEntities(-5) substitutes "0". Every
        // occurrence of the placeholder is replaced.
        return FAILED_ENTITIES.replace("%OFFSET%", Integer.toString(Math.max(0, offset)));
    }

    /**
     * Loads a SPARQL query from a classpath resource.
     *
     * @param resource the resource name relative to the classpath root
     * @return the query text
     */
    private static String load(final String resource) {
        // The name resolves against the class loader's root, so it takes no leading slash.
        // Try-with-resources closes the stream on every path.
        try (InputStream in = SparqlQueries.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new MobiException("Missing required SPARQL resource on the bundle classpath: " + resource);
            }
            // Resources are decoded as UTF-8 regardless of the platform default charset.
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new MobiException("Could not read SPARQL resource: " + resource, e);
        }
    }

    private SparqlQueries() {
    }
}
