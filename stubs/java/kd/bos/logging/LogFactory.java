/*
 * Stand-in for the platform: gives the log of a class.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }
}
