/*
 * Runtime field annotation marking the key column; type() says how its value is obtained on
 * insert, IDENTITY by default.
 */
package cz.nn.nnmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the primary key field of a mapped class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {

    IdType type() default IdType.IDENTITY;
}
