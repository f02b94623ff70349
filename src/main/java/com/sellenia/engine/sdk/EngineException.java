/*
 * Checked exception for engine failures; its package-private constructors let only classes in this
 * package create one, optionally wrapping a cause.
 */
package com.sellenia.engine.sdk;

/**
 * Exception for engine errors.
 *
 */
public class EngineException extends Exception {

	private static final long serialVersionUID = 6393291351799617233L;

	EngineException(final String message) {
        super(message);
    }

    /**
     * Keeps the wrapped exception as the cause, so callers can still reach the underlying
     * connection or parse error.
     */
    EngineException(final String message, final Exception ex) {
        super(message, ex);
    }

}
