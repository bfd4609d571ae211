package com.dratara.ontocheck.star;

import java.util.Set;

/**
 * The Common Core Ontologies (Mid level). Importing any of them satisfies
 * the import criterion of a 3-star rating.
 */
public final class CcoOntologies {
    private CcoOntologies() {
    }

    private static final String BASE = "http://www.ontologyrepository.com/CommonCoreOntologies/Mid/";

    /**
     * Import IRIs are compared by exact string equality, so a trailing slash or a versioned IRI
     * does not count. Set.of fails at class load if an entry is duplicated.
     */
    public static final Set<String> IRIS = Set.of(
            BASE + "AgentOntology",
            BASE + "AllCoreOntology",
            BASE + "ArtifactOntology",
            BASE + "CurrencyUnitOntology",
            BASE + "EventOntology",
            BASE + "ExtendedRelationOntology",
            BASE + "FacilityOntology",
            BASE + "GeospatialOntology",
            BASE + "InformationEntityOntology",
            BASE + "ModalRelationOntology",
            BASE + "QualityOntology",
            BASE + "TimeOntology",
            BASE + "UnitsOfMeasureOntology");
}
