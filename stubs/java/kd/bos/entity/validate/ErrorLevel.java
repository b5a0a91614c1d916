/*
 * Stand-in for the platform: the level of a validation message; an Error stops the operation.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
