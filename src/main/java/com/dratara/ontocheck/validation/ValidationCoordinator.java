package com.dratara.ontocheck.validation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratara.ontocheck.catalog.MobiCatalogService;
import com.dratara.ontocheck.config.OntocheckValidationConfig;
import com.dratara.ontocheck.csdv.CsdvClient;
import com.dratara.ontocheck.star.StarRatingCalculator;
import com.mobi.jaas.api.ontologies.usermanagement.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates ontology validation from request submission through Mobi/CSDV and back.
 *
 * <p>Each request builds one {@link ValidationJob} per ontology and submits it to a shared
 * executor (see {@link OntocheckValidationConfig#csdvThreadPoolSize()}) that runs the CSDV workflow off the
 * request thread, so an unbounded number of requests run at most that many at a time and excess
 * work queues in submission order. A job whose ontology is already queued or running is skipped
 * rather than queued a second time. The coordinator tracks queued/running jobs, can
 * {@link #cancelPending() cancel} the queued ones, and announces each completed validation over
 * Server-Sent Events.
 */
@Component(service = ValidationCoordinator.class, immediate = true,
        configurationPid = OntocheckValidationConfig.PID)
public class ValidationCoordinator {

    private static final Logger logger = LoggerFactory.getLogger(ValidationCoordinator.class);

    /** Base name of the validation worker threads. */
    private static final String THREAD_NAME_PREFIX = "ontocheck-validation-";

    /** SSE event announced when a single ontology's validation completes. */
    static final String VALIDATION_COMPLETE = "ontocheck/validation-complete";

    /**
     * Shared across threads; it is used only for serialization.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Reference
    CsdvClient csdvClient;

    @Reference
    EventAdmin eventAdmin;

    @Reference
    MobiCatalogService catalog;

    @Reference
    StarRatingCalculator starRatingCalculator;

    @Reference
    ValidationActivityService activityService;

    /** Outstanding job futures keyed by ontology id; a completing job removes its own entry. */
    private final Map<String, Future<?>> outstanding = new ConcurrentHashMap<>();

    /**
     * Volatile so that a replacement made by modified() is seen by threads that read it later.
     */
    private volatile OntocheckValidationConfig config;

    /** Bounded executor for CSDV validation so only {@code csdvThreadPoolSize} ontologies run at once. */
    private ThreadPoolExecutor pool;

    @Activate
    void activate(final OntocheckValidationConfig cfg) {
        this.config = cfg;
        AtomicInteger counter = new AtomicInteger();
        // Threads are numbered from 1, for example "ontocheck-validation-1". They are daemons so
        // they never keep the JVM alive.
        ThreadFactory tf = runnable -> {
            Thread thread = new Thread(runnable, THREAD_NAME_PREFIX + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        int size = poolSize();
        // Core equals maximum and the queue is unbounded. The pool never grows past size,
        // submissions are not rejected for capacity, and extra jobs wait in FIFO order.
        this.pool = new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), tf);
        logger.info("Created a thread pool (max size: {}) for executing validation jobs", size);
    }

    @Modified
    void modified(final OntocheckValidationConfig cfg) {
        this.config = cfg;
        applyPoolSize();
    }

    @Deactivate
    void deactivate() {
        if (pool != null) {
            // Interrupts running jobs, which then take their interrupted path. Queued jobs are
            // dropped without running, so their completion callbacks never fire; that is why the
            // map is cleared here.
            pool.shutdownNow();
        }
        outstanding.clear();
    }

    /** Resizes the thread pool when the configured size changes. */
    private void applyPoolSize() {
        if (pool == null) {
            return;
        }
        int size = poolSize();
        // Compared against the maximum, which always equals the core size here; an unchanged size
        // is a no-op.
        if (size == pool.getMaximumPoolSize()) {
            return;
        }
        // ThreadPoolExecutor rejects a core size above the maximum, and a maximum below the core
        // size. To grow (4 to 8), raise the maximum first; to shrink (8 to 4), lower the core
        // first.
        if (size > pool.getCorePoolSize()) {
            pool.setMaximumPoolSize(size);
            pool.setCorePoolSize(size);
        } else {
            pool.setCorePoolSize(size);
            pool.setMaximumPoolSize(size);
        }
        logger.info("Validation thread pool resized to {}", size);
    }

    /** @return the configured concurrency, never below 1 */
    private int poolSize() {
        // A configured value of 0 or less yields 1.
        return Math.max(1, config.csdvThreadPoolSize());
    }

    /**
     * Submits one validation per ontology to the shared executor and returns immediately, once the
     * jobs are queued. An ontology that already has a queued or running job is skipped. Each
     * ontology is announced over SSE as it finishes validating.
     *
     * @param ontologyRecords the ontology records to validate
     * @param shapesRecords   the shapes-graph record ids to validate against
     * @param user            the user who initiated validation (may be null)
     * @return the number of jobs actually submitted to the executor
     */
    public int submit(final Collection<Resource> ontologyRecords, final List<String> shapesRecords,
                      final User user) {
        logger.info("════════════════════════════════════════════════════════════════");
        logger.info("Processing validation request for {} ontologies", ontologyRecords.size());
        if (user != null) {
            logger.info("User: {} (ID: {})",
                    user.getUsername().map(Value::stringValue).orElse("unknown"), user.getResource());
        }
        logger.info("════════════════════════════════════════════════════════════════");

        int submitted = 0;
        for (Resource ontologyRecord : ontologyRecords) {
            String key = ontologyRecord.stringValue();
            final ValidationJob job = new ValidationJob(ontologyRecord, shapesRecords, user, csdvClient,
                    catalog, starRatingCalculator, activityService,
                    () -> {
                        outstanding.remove(key);
                        publishValidationComplete(key);
                    });
            final FutureTask<Void> task = new FutureTask<>(job, null);
            // Entries are keyed by the record's string value, so a record repeated within one
            // collection, or in concurrent requests, is submitted once. The entry is tracked before
            // the job can run, so its callback always finds it.
            if (outstanding.putIfAbsent(key, task) != null) {
                logger.info("Skipping {}: a validation for it is already queued or running", key);
                continue;
            }
            try {
                // execute throws once the pool has been shut down. In that case the job is neither
                // counted nor tracked.
                pool.execute(task);
                submitted++;
                logger.debug("  → Job submitted to pool (outstanding: {}, active: {})",
                        outstanding.size(), pool.getActiveCount());
            } catch (RuntimeException e) {
                // Ensures no entry is left behind for a job that never reached the executor.
                outstanding.remove(key);
                logger.error("Could not submit validation job for {}: {}", key, e.getMessage());
            }
        }
        logger.info("{} of {} validation jobs submitted to the thread pool", submitted, ontologyRecords.size());
        return submitted;
    }

    /** Announces that one ontology's validation has completed. Must never abort its caller. */
    private void publishValidationComplete(final String ontologyRecord) {
        // Called from the job's finally block, so every failure is logged here rather than thrown
        // back into the worker.
        try {
            Map<String, Object> props = new HashMap<>();
            props.put("name", VALIDATION_COMPLETE);
            // The id is sent as a JSON string literal, that is, wrapped in double quotes with
            // escaping applied.
            props.put("data", MAPPER.writeValueAsString(ontologyRecord));
            // postEvent delivers asynchronously, so this call does not wait for listeners.
            eventAdmin.postEvent(new Event("com/mobi/sse", props));
            logger.debug("Announced completed validation for {}", ontologyRecord);
        } catch (JsonProcessingException | RuntimeException e) {
            logger.warn("Could not announce completed validation for {}: {}", ontologyRecord, e.getMessage());
        }
    }

    /**
     * Cancels all validations that have not started executing yet. Already-running validations are
     * left to finish.
     *
     * @return the number of pending jobs that were cancelled
     */
    public int cancelPending() {
        logger.info("Cancelling all pending validation jobs");
        int cancelled = 0;
        for (Map.Entry<String, Future<?>> entry : outstanding.entrySet()) {
            // Only a task still in the pool's queue has not started; remove takes it out of the
            // queue, and cancel(false) never interrupts. It never executes run(), so its callback
            // will not remove the entry; the entry is removed here instead.
            // ConcurrentHashMap allows removal during this iteration.
            if (pool.remove((Runnable) entry.getValue()) && entry.getValue().cancel(false)) {
                cancelled++;
                outstanding.remove(entry.getKey());
            }
        }
        logger.info("Cancelled {} pending validation job(s); {} still running", cancelled, outstanding.size());
        return cancelled;
    }

    /**
     * @return the ontology ids that are currently queued or executing, in sorted order
     */
    public List<String> getExecutingValidations() {
        // Returns a snapshot sorted lexicographically; later submissions or completions do not
        // change it.
        return outstanding.keySet().stream().sorted().collect(Collectors.toList());
    }

    /**
     * @return the number of ontologies with a queued or running validation
     */
    public int getOutstandingCount() {
        return outstanding.size();
    }
}
