/*
 * Stand-in for the JUnique library, which no registry serves: only what the desktop program
 * calls. Handles a message sent by another instance that asked for the same lock id.
 */
package it.sauronsoftware.junique;

public interface MessageHandler {

    String handle(String message);
}
