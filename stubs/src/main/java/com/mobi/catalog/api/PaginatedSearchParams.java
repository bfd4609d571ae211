/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api;

import java.util.List;

import org.eclipse.rdf4j.model.IRI;

/**
 * The parameters of a paged record search.
 *
 * @param typeFilter the record types to keep; empty keeps every record
 * @param sortBy     the predicate whose value orders the records
 * @param ascending  the sort direction
 * @param offset     the records to skip
 * @param limit      the largest page
 */
public record PaginatedSearchParams(List<IRI> typeFilter, IRI sortBy, boolean ascending, int offset, int limit) {

    /**
     * Builds {@link PaginatedSearchParams}.
     */
    public static class Builder {
        private List<IRI> typeFilter = List.of();
        private IRI sortBy;
        private boolean ascending = true;
        private int offset;
        private int limit = Integer.MAX_VALUE;

        public Builder typeFilter(List<IRI> typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public Builder sortBy(IRI sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public Builder ascending(boolean ascending) {
            this.ascending = ascending;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public PaginatedSearchParams build() {
            return new PaginatedSearchParams(typeFilter, sortBy, ascending, offset, limit);
        }
    }
}
