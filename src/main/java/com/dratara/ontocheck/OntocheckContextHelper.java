/*
 * Sets up the servlet context that the HTTP whiteboard registers at "/ontocheck" under the name
 * NAME. Every lookup is passed to a plain ServletContextHelper built for the bundle that uses this
 * service. getResource sends requests that look like client-side routes to the bundled index page,
 * so a browser refresh on such a route still loads the app.
 */
package com.dratara.ontocheck;

import java.net.URL;
import java.util.Set;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.service.http.context.ServletContextHelper;
import org.osgi.service.http.whiteboard.propertytypes.HttpWhiteboardContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet context holder for Ontocheck
 */
@Component(scope = ServiceScope.BUNDLE, service = ServletContextHelper.class)
@HttpWhiteboardContext(name = OntocheckContextHelper.NAME, path = "/ontocheck")
public class OntocheckContextHelper extends ServletContextHelper {

    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());

    public static final String NAME = "ontocheck";
    private ServletContextHelper delegatee;

    @Activate
    private void activate(ComponentContext ctx) {
        log.info("the context activated alright");
        // Binding the delegate to ctx.getUsingBundle() makes resources resolve from that bundle;
        // BUNDLE scope gives each using bundle its own instance. Activation must run before any
        // override is called, because each one dereferences delegatee.
        delegatee = new ServletContextHelper(ctx.getUsingBundle()) {};
    }

    @Override
    public URL getResource(String name) {
        // The regex matches a name that contains a dot followed, up to the end, by characters
        // other than backslash. "build/main.js" is served as is, but "build/" and a dotless name
        // such as "build/catalog/view" both fall back to build/index.html.
        if ("build/".equals(name) || !name.matches("^.*\\.[^\\\\]+$")) {
            return delegatee.getResource("build/index.html");
        }
        return delegatee.getResource(name);
    }

    @Override
    public String getMimeType(final String name) {
        return delegatee.getMimeType(name);
    }

    @Override
    public Set<String> getResourcePaths(String path) {
        return delegatee.getResourcePaths(path);
    }
    
    @Override
    public String getRealPath(String path) {
        return delegatee.getRealPath(path);
    }
}
