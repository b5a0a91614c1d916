/*
 * Stand-in for the platform: the type of a check message.
 */
package kd.bos.entity.botp;

public enum CheckMessageType {
    Error, Warning
}
