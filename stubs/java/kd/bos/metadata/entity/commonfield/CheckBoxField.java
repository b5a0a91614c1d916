/*
 * Stand-in for the platform: a check box field.
 */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Boolean> {
}
