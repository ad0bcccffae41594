package cz.nn.admin.annotation;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller method whose configuration change is logged, for controllers of this
 * library. It carries the same properties as the server's own configuration-log annotation, with
 * the specific event types given as integer codes because the library does not know the server's
 * event type enum. The server's aspect records both annotations alike.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CommonConfigurationLog {

    /**
     * A type of modification event.
     */
    DbitfEUpdateEvent value();

    /**
     * An object type; UNKNOWN is logged as a site change.
     */
    DbitfEUpdateType type() default DbitfEUpdateType.UNKNOWN;

    /**
     * The id is taken from the authenticated digest principal.
     */
    boolean digest() default false;

    /**
     * An index of the identifying path variable.
     */
    int identityPathIndex() default 0;

    /**
     * A name of the identity field of the returned object or request body.
     */
    String identityField() default "id";

    /**
     * The identity field is in {@code @RequestBody}.
     */
    boolean identityInBody() default false;

    /**
     * The identity field is in the specific object.
     */
    boolean identityInSpecific() default false;

    /**
     * Overrides the object type used to load the specific object.
     */
    DbitfEUpdateType[] specificType() default {};

    /**
     * Specific attributes are read from the returned object.
     */
    boolean specificReturn() default false;

    /**
     * Specific attributes are read from {@code @RequestBody}.
     */
    boolean specificBody() default false;

    /**
     * Attributes logged as specific data.
     */
    String[] specificAttributes() default {};

    /**
     * Null valued specific attributes are left out.
     */
    boolean specificAttributesIgnoreNull() default false;

    /**
     * Dotted specific attribute names are logged under their last part.
     */
    boolean specificAttributesUnwrap() default false;

    /**
     * Codes of the specific event type logged instead of the default one; only the first is used.
     */
    int[] specificEventType() default {};

    /**
     * Names of method parameters logged as specific data.
     */
    String[] specificParamNames() default {};
}
