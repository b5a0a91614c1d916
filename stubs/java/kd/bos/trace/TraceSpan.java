/*
 * Stand-in for the platform: a trace span that records nothing.
 */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
