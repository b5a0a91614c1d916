/*
 * Stand-in for the platform: an error found while building metadata; level 2 is an error that
 * stops the runtime metadata from being saved.
 */
package kd.bos.metadata.exception;

public class ErrorInfo {

    private final int level;
    private final String message;

    public ErrorInfo(int level, String message) {
        this.level = level;
        this.message = message;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return message;
    }
}
