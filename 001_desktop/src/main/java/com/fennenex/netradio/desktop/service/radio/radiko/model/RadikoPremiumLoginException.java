package com.fennenex.netradio.desktop.service.radio.radiko.model;

/**
 * Unchecked, so login failures pass through callers without a throws clause; each constructor only
 * forwards its arguments to RuntimeException.
 */
public class RadikoPremiumLoginException extends RuntimeException {

    /**
     * Fixed serialization id so serialized instances stay readable while this class stays
     * compatible.
     */
    static final long serialVersionUID = -5629812804417045640L;

    /**
     * Simple constructor.
     */
    public RadikoPremiumLoginException() {
        super();
    }

    /**
     * Constructor with message.
     *
     * @param message String
     */
    public RadikoPremiumLoginException(String message) {
        super(message);
    }

    /**
     * Constructor with message and cause.
     *
     * @param message String
     * @param cause Throwable
     */
    public RadikoPremiumLoginException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with cause.
     *
     * @param cause Throwable
     */
    public RadikoPremiumLoginException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor with all parameters.
     *
     * @param message String
     * @param cause Throwable
     * @param enableSuppression boolean
     * @param writableStackTrace boolean
     */
    protected RadikoPremiumLoginException(
            String message,
            Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
