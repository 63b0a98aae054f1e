/*
 * Stand-in for the platform's log, not the platform itself: the one call the services make.
 */
package kd.bos.logging;

public interface Log {

    void error(String message, Throwable throwable);
}
