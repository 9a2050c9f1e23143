/*
 * Stand-in for the JUnique library, which no registry serves: only what the desktop program
 * calls. Thrown when another process already holds the lock for an id.
 */
package it.sauronsoftware.junique;

public class AlreadyLockedException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlreadyLockedException(String id) {
        super("The lock for " + id + " is already held");
    }
}
