/*
 * Stand-in for the platform: creates trace spans that record nothing.
 */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
