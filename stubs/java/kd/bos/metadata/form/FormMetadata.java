/*
 * Stand-in for the platform: the form metadata that is saved with an entity's metadata.
 */
package kd.bos.metadata.form;

public class FormMetadata {
}
