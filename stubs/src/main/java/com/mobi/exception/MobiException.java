/*
 * Stand-in for Mobi's API (Mobi is served by no registry): only the members OntoCheck calls.
 */
package com.mobi.exception;

/**
 * Mobi's unchecked exception.
 */
public class MobiException extends RuntimeException {

    public MobiException(String message) {
        super(message);
    }

    public MobiException(String message, Throwable cause) {
        super(message, cause);
    }

    public MobiException(Throwable cause) {
        super(cause);
    }
}
