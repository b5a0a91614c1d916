/*
 * Stand-in for the platform: its error codes.
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final String metaNotFound = "metaNotFound";
}
