/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.web.security.resources;

/**
 * Marks a component whose web resources Mobi serves through the HTTP whiteboard.
 */
public interface WebResources {
}
