/*
 * Read at runtime by EntityMeta.link, which turns the first non-empty attribute into the pair of
 * mapped columns that a join compares. A side left out defaults to the @Id column.
 */
package cz.nn.nnmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an association field, filled by a join.
 * <ul>
 * <li>{@code fkHere = "col=otherCol"}: this table's column {@code col} points at {@code otherCol} of the
 * associated table ({@code "col"} alone means {@code "col=id"});</li>
 * <li>{@code fkThere = "col"}: the associated table's column {@code col} points at this table's id
 * ({@code "col=hereCol"}: at this table's column {@code hereCol});</li>
 * <li>{@code value = "col"}: the associated table's column {@code col} holds the same value as this
 * table's column of the same name.</li>
 * </ul>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Assoc {

    /**
     * EntityMeta checks fkHere first, then fkThere, then this attribute. When all three are empty,
     * no column matches and the join fails with IllegalStateException.
     */
    String value() default "";

    String fkHere() default "";

    String fkThere() default "";
}
