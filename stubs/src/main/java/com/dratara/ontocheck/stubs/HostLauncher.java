/*
 * Stand-in for Mobi's host runtime (Mobi is served by no registry): one short launcher that does
 * Mobi's part for OntoCheck and no more. It creates the Mobi and CSDV stand-ins, reads the
 * bundle's Declarative Services descriptors and wires its components as DS would, provides
 * ConfigurationAdmin and EventAdmin, serves the JAX-RS resources under /mobirest and the web
 * resources through their servlet context helper, as Mobi's JAX-RS and HTTP whiteboards do.
 */
package com.dratara.ontocheck.stubs;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.http.context.ServletContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts OntoCheck on the stand-ins:
 * {@code HostLauncher [--port 8080] [--csdv-port 8888] [--ontology F] [--shapes F] [--dataset F] ...},
 * where each file is Turtle and a dataset is linked to the ontology named before it.
 */
public class HostLauncher {

    private static final Logger logger = LoggerFactory.getLogger(HostLauncher.class);

    private final MobiStandIn mobi = new MobiStandIn();
    private final CsdvStandIn csdv;
    private final Map<String, Object> services = new HashMap<>();
    private final List<Component> components = new ArrayList<>();
    private final Map<String, Dictionary<String, Object>> configurations = new HashMap<>();
    private final ClassLoader loader = Thread.currentThread().getContextClassLoader();

    /** A component: its instance, its descriptor and its properties. */
    private record Component(Object instance, Element descriptor, Map<String, Object> properties) {
        String pid() {
            String pid = descriptor.getAttribute("configuration-pid");
            return pid.isEmpty() ? descriptor.getAttribute("name") : pid;
        }
    }

    /**
     * Creates the stand-ins and activates every component of the bundles on the class path.
     *
     * @param csdvPort the CSDV stand-in's port, or 0 for any free one
     */
    public HostLauncher(final int csdvPort) throws Exception {
        csdv = new CsdvStandIn(csdvPort, mobi, mobi, mobi);
        for (Class<?> type : MobiStandIn.class.getInterfaces()) {
            services.put(type.getName(), mobi);
        }
        services.put("com.mobi.catalog.api.ontologies.mcat.RecordFactory", mobi.recordFactory);
        services.put("com.mobi.ontology.core.api.ontologies.ontologyeditor.OntologyRecordFactory",
                mobi.ontologyRecordFactory);
        // The location argument of getConfiguration is ignored here, and every PID yields a
        // configuration backed by the launcher's shared map.
        services.put(ConfigurationAdmin.class.getName(), proxy(ConfigurationAdmin.class,
                (method, args) -> configuration((String) args[0])));
        // Events are only logged here. The real EventAdmin delivers them to registered
        // EventHandler services, and in this stub none receive them.
        services.put(EventAdmin.class.getName(), proxy(EventAdmin.class, (method, args) -> {
            Event event = (Event) args[0];
            Map<String, Object> properties = new HashMap<>();
            for (String name : event.getPropertyNames()) {
                properties.put(name, event.getProperty(name));
            }
            logger.info("Event {} {}", event.getTopic(), properties);
            return null;
        }));
        List<Element> pending = new ArrayList<>();
        for (URL manifest : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = manifest.openStream()) {
                String header = new Manifest(in).getMainAttributes().getValue("Service-Component");
                for (String descriptor : header == null ? new String[0] : header.split(",")) {
                    try (InputStream xml = loader.getResource(descriptor.trim()).openStream()) {
                        pending.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                                .getDocumentElement());
                    }
                }
            }
        }
        // A component starts once every service it references is registered.
        while (!pending.isEmpty()) {
            Element next = pending.stream().filter(this::satisfied).findFirst()
                    .orElseThrow(() -> new IllegalStateException(pending.size() + " components unsatisfied"));
            pending.remove(next);
            activate(next);
        }
    }

    /** @return the stand-in of Mobi's services */
    public MobiStandIn mobi() {
        return mobi;
    }

    /** @return the port of the CSDV stand-in */
    public int csdvPort() {
        return csdv.port();
    }

    /** @return the service registered under the type's name */
    public <T> T service(final Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    /**
     * A reference counts as satisfied only when its interface is registered, whatever its
     * cardinality. In Declarative Services, an optional reference (0..1 or 0..n) does not hold
     * back activation.
     */
    private boolean satisfied(final Element descriptor) {
        return elements(descriptor, "reference").stream()
                .allMatch(reference -> services.containsKey(reference.getAttribute("interface")));
    }

    private void activate(final Element descriptor) throws Exception {
        Class<?> type = loader.loadClass(elements(descriptor, "implementation").get(0).getAttribute("class"));
        var constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object instance = constructor.newInstance();
        for (Element reference : elements(descriptor, "reference")) {
            Field field = type.getDeclaredField(reference.getAttribute("field"));
            field.setAccessible(true);
            field.set(instance, services.get(reference.getAttribute("interface")));
        }
        Map<String, Object> properties = new HashMap<>();
        for (Element property : elements(descriptor, "property")) {
            properties.put(property.getAttribute("name"), property.hasAttribute("value")
                    ? property.getAttribute("value") : property.getTextContent().trim());
        }
        Component component = new Component(instance, descriptor, properties);
        components.add(component);
        call(component, descriptor.getAttribute("activate"));
        for (Element provide : elements(descriptor, "provide")) {
            services.put(provide.getAttribute("interface"), instance);
        }
        logger.info("Activated {}", descriptor.getAttribute("name"));
    }

    /** Calls an activate or modified method with the arguments its parameter types ask for. */
    private void call(final Component component, final String name) throws Exception {
        for (Method method : component.instance().getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                args[i] = type == ComponentContext.class ? componentContext() : config(type, component);
            }
            method.setAccessible(true);
            try {
                method.invoke(component.instance(), args);
            } catch (InvocationTargetException e) {
                throw (Exception) e.getCause();
            }
            return;
        }
    }

    /** @return the component property type over the component's properties and its configuration */
    private Object config(final Class<?> type, final Component component) {
        Map<String, Object> properties = new HashMap<>(component.properties());
        Dictionary<String, Object> configuration = configurations.get(component.pid());
        if (configuration != null) {
            Collections.list(configuration.keys()).forEach(key -> properties.put(key, configuration.get(key)));
        }
        return proxy(type, (method, args) -> {
            String value = Objects.toString(properties.get(method.getName()), null);
            if (value == null) {
                return method.getDefaultValue();
            }
            // Only int and boolean members are converted, and any other return type gets the
            // String. Declarative Services also converts types such as long, arrays and enums.
            if (method.getReturnType() == int.class) {
                return Integer.valueOf(value.trim());
            }
            return method.getReturnType() == boolean.class ? Boolean.valueOf(value.trim()) : value;
        });
    }

    /** @return the configuration under the PID; its update hands the new values to the modified methods */
    private Configuration configuration(final String pid) {
        return proxy(Configuration.class, (method, args) -> {
            synchronized (configurations) {
                switch (method.getName()) {
                    case "getPid":
                        return pid;
                    case "getProperties":
                        Dictionary<String, Object> stored = configurations.get(pid);
                        if (stored == null) {
                            return null;
                        }
                        Dictionary<String, Object> copy = new Hashtable<>();
                        Collections.list(stored.keys()).forEach(key -> copy.put(key, stored.get(key)));
                        return copy;
                    case "update":
                        @SuppressWarnings("unchecked")
                        Dictionary<String, Object> values = (Dictionary<String, Object>) args[0];
                        configurations.put(pid, values);
                        for (Component component : components) {
                            // A component with no modified method is left untouched on update.
                            // Declarative Services would instead deactivate it and activate it
                            // again with the new configuration.
                            if (component.pid().equals(pid) && component.descriptor().hasAttribute("modified")) {
                                call(component, component.descriptor().getAttribute("modified"));
                            }
                        }
                        return null;
                    // Other Configuration methods, such as delete, throw here instead of acting as
                    // ConfigurationAdmin does.
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        });
    }

    /** @return a context whose using bundle reads entries from the class path */
    private ComponentContext componentContext() {
        Bundle bundle = proxy(Bundle.class, (method, args) ->
                method.getName().equals("getEntry") ? loader.getResource((String) args[0]) : null);
        // Only getUsingBundle answers here, and its bundle only getEntry. Other methods, such as
        // getProperties or getBundleContext, return null here, unlike in an OSGi framework.
        return proxy(ComponentContext.class, (method, args) -> method.getName().equals("getUsingBundle") ? bundle : null);
    }

    /**
     * Serves the JAX-RS resources under /mobirest and the web resources at their context path.
     *
     * @param port the port, or 0 for any free one
     * @return the port it serves on
     */
    public int serve(final int port) throws Exception {
        ResourceConfig rest = new ResourceConfig().register(JacksonFeature.class);
        String contextPath = null;
        String prefix = null;
        for (Component component : components) {
            if ("true".equals(component.properties().get("osgi.jaxrs.resource"))) {
                rest.register(component.instance());
            }
            contextPath = Objects.toString(component.properties().get("osgi.http.whiteboard.context.path"), contextPath);
            prefix = Objects.toString(component.properties().get("osgi.http.whiteboard.resource.prefix"), prefix);
        }
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new ServletContainer(rest)), "/mobirest/*");
        handler.addServlet(new ServletHolder(new WebResourceServlet(
                service(ServletContextHelper.class), prefix.substring(1))), contextPath + "/*");
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(handler);
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Serves the resource named by the prefix and the request's path, as the HTTP whiteboard does. */
    private static class WebResourceServlet extends HttpServlet {
        private final transient ServletContextHelper helper;
        private final String prefix;

        WebResourceServlet(final ServletContextHelper helper, final String prefix) {
            this.helper = helper;
            this.prefix = prefix;
        }

        @Override
        protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
                throws java.io.IOException {
            String name = prefix + Objects.toString(request.getPathInfo(), "");
            // The helper's handleSecurity is not called before serving, unlike in the HTTP
            // whiteboard.
            URL resource = helper.getResource(name);
            if (resource == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String type = helper.getMimeType(name);
            response.setContentType(type != null ? type : getServletContext().getMimeType(resource.getPath()));
            try (InputStream in = resource.openStream()) {
                in.transferTo(response.getOutputStream());
            }
        }
    }

    private static List<Element> elements(final Element parent, final String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    private static <T> T proxy(final Class<T> type, final Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> handler.handle(method, args)));
    }

    /**
     * Starts OntoCheck on the stand-ins and loads the Turtle files named.
     *
     * @param args the options and files
     */
    public static void main(final String[] args) throws Exception {
        Map<String, Integer> ports = new HashMap<>(Map.of("--port", 8080, "--csdv-port", 8888));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (ports.containsKey(args[i])) {
                ports.put(args[i], Integer.valueOf(args[i + 1]));
            }
        }
        HostLauncher host = new HostLauncher(ports.get("--csdv-port"));
        Resource ontology = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (ports.containsKey(args[i])) {
                continue;
            }
            Model model;
            try (InputStream in = Files.newInputStream(Path.of(args[i + 1]))) {
                model = Rio.parse(in, "", RDFFormat.TURTLE);
            }
            Resource record = switch (args[i]) {
                case "--ontology" -> ontology = host.mobi.addOntologyRecord(model);
                case "--shapes" -> host.mobi.addShapesGraphRecord(model);
                case "--dataset" -> host.mobi.addDatasetRecord(model, ontology);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            };
            System.out.println(args[i].substring(2) + " record " + record + " <- " + args[i + 1]);
        }
        int port = host.serve(ports.get("--port"));
        System.out.println("OntoCheck at http://localhost:" + port + "/mobirest/ontocheck and http://localhost:"
                + port + "/ontocheck, CSDV stand-in at http://localhost:" + host.csdvPort());
    }
}
