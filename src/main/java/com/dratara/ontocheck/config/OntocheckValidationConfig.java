/*
 * Declares the OSGi metatype settings for OntoCheck's validation and rating, split into Mobi and
 * CSDV groups. CsdvClient binds to these settings through the same PID. It copies the Mobi host
 * and credentials into the connection block of each CSDV request, and it reads the CSDV host,
 * timing and HTTPS settings on each call. Because the client re-reads them after every
 * configuration update, a change takes effect on the next request.
 */
package com.dratara.ontocheck.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.AttributeType;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * Configuration for OntoCheck's validation and rating engine: the settings it uses to talk to Mobi
 * (as the CSDV connection handed to CSDV, plus the dataset validation activity is recorded to) and
 * to CSDV itself.
 */
@ObjectClassDefinition(
        name = "OntoCheck Validation Configuration",
        description = "Mobi and CSDV settings used when validating and rating ontologies"
)
public @interface OntocheckValidationConfig {

    /**
     * CsdvClient names this constant as its configurationPid, so changing it changes which
     * configuration record the client receives.
     */
    String PID = "com.dratara.ontocheck";

    // -------------------------------------------------------------------------------------------
    // Mobi
    // -------------------------------------------------------------------------------------------

    @AttributeDefinition(
            name = "mobiHost",
            description = "Base URL CSDV should use to reach Mobi. Only used to build the connection block handed to "
                    + "CSDV; OntoCheck itself reads Mobi in-process.",
            type = AttributeType.STRING
    )
    String mobiHost() default "https://localhost:8443";

    /**
     * Sent to CSDV as the user of a basic-auth block on the single Mobi connection in each
     * request.
     */
    @AttributeDefinition(
            name = "mobiUser",
            description = "Username CSDV authenticates to Mobi with.",
            type = AttributeType.STRING
    )
    String mobiUser() default "admin";

    @AttributeDefinition(
            name = "mobiPassword",
            description = "Password CSDV authenticates to Mobi with.",
            type = AttributeType.STRING
    )
    String mobiPassword() default "admin";

    /**
     * CsdvClient sends the negation as ignoreCertificates, so the default of true sends false.
     */
    @AttributeDefinition(
            name = "mobiSslVerify",
            description = "Whether TLS certificates are verified when talking to Mobi.",
            type = AttributeType.BOOLEAN
    )
    boolean mobiSslVerify() default true;

    @AttributeDefinition(
            name = "mobiValidationDataset",
            description = "Dataset IRI that validation activity provenance is written to.",
            type = AttributeType.STRING
    )
    String mobiValidationDataset() default "https://www.example.com/validation";

    // -------------------------------------------------------------------------------------------
    // CSDV
    // -------------------------------------------------------------------------------------------

    @AttributeDefinition(
            name = "csdvHost",
            description = "Base URL of the CSDV SHACL validation engine.",
            type = AttributeType.STRING
    )
    String csdvHost() default "http://localhost:8888";

    /**
     * awaitValidation raises values below 1 to 1, so 0 still sleeps one second between polls.
     */
    @AttributeDefinition(
            name = "csdvAwaitDelay",
            description = "Seconds to wait between polls of a CSDV job's status.",
            type = AttributeType.INTEGER
    )
    int csdvAwaitDelay() default 10;

    /**
     * Values below 1 become 1, and elapsed time is truncated to whole seconds and must exceed this
     * value. For example, with defaults 120 and 10, the checks near 0, 10 and on up to 120 pass,
     * and the first one at or beyond 130 seconds throws.
     */
    @AttributeDefinition(
            name = "csdvAwaitTimeout",
            description = "Seconds to wait for a CSDV job before giving up.",
            type = AttributeType.INTEGER
    )
    int csdvAwaitTimeout() default 120;

    @AttributeDefinition(
            name = "csdvThreadPoolSize",
            description = "Maximum number of ontology validations to run concurrently.",
            type = AttributeType.INTEGER
    )
    int csdvThreadPoolSize() default 10;

    /**
     * Applied to the triggerValidation result and to each incomplete status before it is polled
     * again.
     */
    @AttributeDefinition(
            name = "csdvUpgradeHttps",
            description = "Rewrite the http:// status and data URLs CSDV returns to https://.",
            type = AttributeType.BOOLEAN
    )
    boolean csdvUpgradeHttps() default true;

    @AttributeDefinition(
            name = "defaultShapeRecords",
            description = "Whitespace separated SHACL shapes graph record IRIs used when a request does not name any.",
            type = AttributeType.STRING
    )
    String defaultShapeRecords() default "";
}
