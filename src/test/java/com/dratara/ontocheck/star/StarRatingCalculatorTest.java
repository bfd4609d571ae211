/*
 * Checks the star rating StarRatingCalculator gives single ontology records built from short
 * Turtle snippets, using the example shapes and either an empty report or a report of one result.
 * The cases cover one star for a failed critical shape or an entity outside the catalog's IRI
 * space, two for a clean ontology without a qualifying import, and three for an import of a known
 * external ontology or of another catalog ontology. Each call adds a new record to the one host
 * shared by the class.
 */
package com.dratara.ontocheck.star;

import static com.dratara.ontocheck.TestHosts.example;
import static com.dratara.ontocheck.TestHosts.turtle;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratara.ontocheck.stubs.HostLauncher;

import java.util.List;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StarRatingCalculatorTest {

    private static final ValueFactory VF = SimpleValueFactory.getInstance();
    private static final String SEM_OPS = "http://www.dratara.com/sem-ops#";
    /**
     * A titled ontology in the catalog's IRI space. It has no closing dot, so tests can append
     * either a dot or more statements.
     */
    private static final String GOOD = "<https://catalog.example/ontologies/good/> a owl:Ontology ; dcterms:title \"Good\" ";

    private static HostLauncher host;
    private static Model shapes;

    @BeforeAll
    static void start() throws Exception {
        host = new HostLauncher(0);
        shapes = example("shapes.ttl");
    }

    private int rate(final String ontology, final Model report) throws Exception {
        Resource record = host.mobi().addOntologyRecord(turtle(ontology));
        return host.service(StarRatingCalculator.class).calculate(record, report, List.of(shapes));
    }

    /**
     * Builds a report of a single result that holds only its type and its source shape.
     */
    private static Model failure(final Resource sourceShape) {
        Model report = new LinkedHashModel();
        Resource result = VF.createBNode();
        report.add(result, RDF.TYPE, SHACL.VALIDATION_RESULT);
        report.add(result, SHACL.SOURCE_SHAPE, sourceShape);
        return report;
    }

    @Test
    void criticalShapeFailuresKeepOneStar() throws Exception {
        // Takes a property shape of sem-ops OntologyShape from the example shapes. If there are
        // several, Models.objectResource returns any one of them.
        Resource titleShape = Models.objectResource(
                shapes.filter(VF.createIRI(SEM_OPS, "OntologyShape"), SHACL.PROPERTY, null)).orElseThrow();
        assertEquals(1, rate(GOOD + ".", failure(titleShape)));
        // A failure whose source shape is EntityShape itself also keeps the rating at 1.
        assertEquals(1, rate(GOOD + ".", failure(VF.createIRI(SEM_OPS, "EntityShape"))));
    }

    @Test
    void entityOutsideTheCatalogSchemeKeepsOneStar() throws Exception {
        // The extra property's IRI lies outside the catalog's IRI space, and the report is empty,
        // so the low rating comes from the ontology alone.
        assertEquals(1, rate(GOOD + ". <http://example.org/other#name> a owl:DatatypeProperty .", new LinkedHashModel()));
    }

    @Test
    void noSystemOrCcoImportGivesTwoStars() throws Exception {
        assertEquals(2, rate(GOOD + ".", new LinkedHashModel()));
    }

    @Test
    void ccoImportGivesThreeStarsWhenTheOntologyIriDoesNotResolve() throws Exception {
        // The imported ontology is not a catalog record, and its IRI is not expected to resolve.
        // The import alone must still give 3.
        assertEquals(3, rate(GOOD + "; owl:imports "
                + "<http://www.ontologyrepository.com/CommonCoreOntologies/Mid/AgentOntology> .", new LinkedHashModel()));
    }

    @Test
    void importOfAnotherCatalogOntologyGivesThreeStars() throws Exception {
        // The imported ontology is added as a catalog record first, so the import below names a
        // known record.
        host.mobi().addOntologyRecord(turtle("<https://catalog.example/ontologies/base/> a owl:Ontology ."));
        assertEquals(3, rate(GOOD + "; owl:imports <https://catalog.example/ontologies/base/> .", new LinkedHashModel()));
    }
}
