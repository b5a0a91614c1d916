/*
 * Stand-in for the platform: a log that writes to stderr.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message, Throwable t) {
        System.err.println("ERROR " + name + ": " + message + (t == null ? "" : " (" + t + ")"));
    }
}
