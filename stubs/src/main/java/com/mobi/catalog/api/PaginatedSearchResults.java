/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.catalog.api;

import java.util.List;

/**
 * One page of search results.
 *
 * @param page      the results on this page
 * @param totalSize the number of results on every page together
 * @param <T>       the type of result
 */
public record PaginatedSearchResults<T>(List<T> page, int totalSize) {
}
