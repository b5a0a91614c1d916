/*
 * Stand-in for the platform: a localized text. Only the given text is known; it is formatted with
 * the arguments.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return MessageFormat.format(text, args);
    }
}
