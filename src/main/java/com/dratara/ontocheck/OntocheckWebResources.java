package com.dratara.ontocheck;

import com.mobi.web.security.resources.WebResources;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.http.whiteboard.propertytypes.HttpWhiteboardResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        immediate = true,
        service = WebResources.class,
        property = { "osgi.http.whiteboard.context.select=(osgi.http.whiteboard.context.name=" + OntocheckContextHelper.NAME + ")" }
)
@HttpWhiteboardResource(pattern = { "/*" }, prefix = "/build")
public class OntocheckWebResources implements WebResources {
    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());

    @Activate
    public void start() {
        this.log.info("OntocheckWebResources registered");
    }

    @Deactivate
    public void stop() {
        this.log.info("OntocheckWebResources stopped");
    }

    public String getAlias() {
        // Returns the same path that OntocheckContextHelper is mounted at.
        return "/ontocheck";
    }

    public boolean isBaseApp() {
        return false;
    }
}
