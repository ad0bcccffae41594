package com.dortedex.aam.admin.annotation;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for logging configuration updates.
 *
 * <p>For anotating the Spring Controllers methods.
 * <p><b>Note</b>: properties {@code "digest"} and {@code "specificReturn"} {@code "specificBody"} are not used together.
 * <p><b>Note</b>: properties {@code "specificBody"} and {@code "identityInSpecific"} are single use properties. If set to true, it cannot be used more than once otherwise error is logged.
 * <p><b>Note</b>: if defined property specifies an array of properties their order must be the same!
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationLog {

    /**
     * A type of modification event.
     */
    DbitfEUpdateEvent value();

    /**
     * An object type.
     * It's an object on which modification was made.
     */
    DbitfEUpdateType type();

    /**
     * A controller method returns a digested JSON representing a created/updated/deleted object.
     * <p>
     * This allowed only if a method returns {@code ResponseEntity<DigestOutput<R>>}.
     */
    boolean digest() default false;

    /**
     * An index of special field for identify some object.
     * If any DELETE method or any
     * different from CREATE
     * or PATCH
     * method.
     * <p>
     * If the value index specifies a nonexisting position then an identifier is loaded from the default position index 0.
     */
    int identityPathIndex() default 0;

    /**
     * A name of identity field.
     * Is used like the getter method name of object. In case of using PathVariable like identity is a name of path variable.
     */
    String identityField() default "id";

    /**
     * A special field is in {@code @RequestBody}.
     */
    boolean identityInBody() default false;

    /**
     * A special identify field is in {@code @SpecificConfigurationLog}.
     * Used for get some specific object identificator.
     */
    boolean identityInSpecific() default false;

    /**
     * Specific event detail can be specified if {@code DbitfEUpdateType} cannot provide enough info.
     * When target method returns {@code DigestOutput} JSON object, this specific event detail can be loaded from it.
     */
    DbitfEUpdateType[] specificType() default {};

    /**
     * A field is in response entity. Used only for a controller method which returns digested JSON.
     */
    boolean specificReturn() default false;

    /**
     * A field is in {@code @RequestBody}. Used only for a controller method which returns digested JSON.
     */
    boolean specificBody() default false;

    /**
     * A specific attributes for logging.
     * Attributes selected from {@code specificBody} or {@code specificReturn}, respectively from based on {@code specificBody} or {@code specificReturn}.
     * If {@code specificReturn} is false an object is loaded from the position index 0 of method arguments.
     */
    String[] specificAttributes() default {};

    /**
     * If property {@code specificAttributes} has more than one element then this property specifies whether a null valued attribute is excluded from logging.
     * <p>By default an attribute with a null value is not excluded.</p>
     *
     * @see ConfigurationLog#specificAttributes()
     */
    boolean specificAttributesIgnoreNull() default false;

    /**
     * If property {@code specificAttributes} has only one element then this property specifies whether lookup the method argument by the given name or internally unwraps the value - extracts the single element - from the given path.
     * <br/>Example: properties = "zoneDtoAddAudioSource[0].recipientName".
     * <p>If false then the method argument is looked up by the given name</p>
     *
     * @see ConfigurationLog#specificAttributes()
     */
    boolean specificAttributesUnwrap() default false;

    /**
     * A specific event type can be added to log. For example, a new value in post can be logged with the same configuration event type,
     * but the different one in the log.
     * @see cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType
     */
    NetspkEAamConfigLogType[] specificEventType() default {};

    /**
     * The params in the rest controller method's signature can be used and can be an argument for Spel parsing.
     * The order of params names must be the same as the order of Spel expressions.
     * <p>Example: When REST controller uses String switchId as path variable, then here id is String: {"switchId"}</p>
     * <p>Example: When REST controller uses {@code @RequestBody} String switches, then it expect String value of Spel expression: {"switches.length"}</p>
     */
    String[] specificParamNames() default {};
}
