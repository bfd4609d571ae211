/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.dataset.api.builder;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.ModelFactory;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.ValueFactory;

/**
 * The link from a dataset record to one commit of an ontology record: a node with the record,
 * branch and commit it links to.
 */
public class OntologyIdentifier {
    private static final String DATASET = "http://mobi.com/ontologies/dataset#";

    private final Resource node;
    private final Model statements;

    public OntologyIdentifier(Resource recordId, Resource branchId, Resource commitId, ValueFactory vf,
                              ModelFactory mf) {
        node = vf.createBNode();
        statements = mf.createEmptyModel();
        statements.add(node, link(vf, "linksToRecord"), recordId);
        statements.add(node, link(vf, "linksToBranch"), branchId);
        statements.add(node, link(vf, "linksToCommit"), commitId);
    }

    private static IRI link(ValueFactory vf, String name) {
        return vf.createIRI(DATASET, name);
    }

    /** @return the link node */
    public Resource getNode() {
        return node;
    }

    /** @return the statements of the link node */
    public Model getStatements() {
        return statements;
    }
}
