/*
 * Functional callback with one method that takes no arguments and returns nothing.
 */
package org.tordelio.esl.client.inbound;

/**
 * Lambdas or method references can implement this listener.
 */
@FunctionalInterface
public interface SocketCloseListener {
    void closed();
}
