/*
 * Stand-in for Mobi's ORM: one class behind every record, branch and user type OntoCheck reads,
 * over the statements about its resource.
 */
package com.dratara.ontocheck.stubs;

import com.mobi.catalog.api.ontologies.mcat.MasterBranch;
import com.mobi.dataset.ontology.dataset.DatasetRecord;
import com.mobi.jaas.api.ontologies.usermanagement.User;
import com.mobi.ontology.core.api.ontologies.ontologyeditor.OntologyRecord;

import java.util.Optional;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.util.Models;

/**
 * A resource and the model of its statements.
 */
public class ThingImpl implements OntologyRecord, DatasetRecord, MasterBranch, User {

    private final Resource resource;
    private final Model model;

    /**
     * @param resource the resource described
     * @param model    the statements about it
     */
    public ThingImpl(final Resource resource, final Model model) {
        this.resource = resource;
        this.model = model;
    }

    @Override
    public Resource getResource() {
        return resource;
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public Optional<Value> getProperty(final IRI predicate) {
        return Models.object(model.filter(resource, predicate, null));
    }

    @Override
    public boolean setProperty(final Value value, final IRI predicate) {
        boolean removed = model.remove(resource, predicate, null);
        return model.add(resource, predicate, value) || removed;
    }

    @Override
    public Optional<Literal> getUsername() {
        return Models.objectLiteral(model.filter(resource, MobiStandIn.USERNAME, null));
    }
}
