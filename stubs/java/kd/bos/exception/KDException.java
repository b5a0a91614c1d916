/*
 * Stand-in for the platform: an error with a code; its message is the code and the arguments.
 */
package kd.bos.exception;

import org.apache.commons.lang3.StringUtils;

public class KDException extends RuntimeException {

    public KDException(String errorCode, Object... args) {
        super(errorCode + ": " + StringUtils.join(args, " "));
    }
}
