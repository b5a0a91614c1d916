/*
 * Stand-in for the platform: on a getter, names the column of a property whose column is not
 * "F" + its name.
 */
package kd.bos.dataentity.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DbColumn {

    String value();
}
