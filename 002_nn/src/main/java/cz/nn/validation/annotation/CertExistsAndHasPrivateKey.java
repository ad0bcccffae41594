/*
 * Bean Validation constraint for a certificate id field or parameter, checked at runtime by
 * CertExistsAndHasPrivateKeyValidator.
 */
package cz.nn.validation.annotation;

import cz.nn.validation.validator.CertExistsAndHasPrivateKeyValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated certificate id must name a stored certificate that passes the validated load
 * (it has its private key). A missing certificate answers 404; one that fails the load answers
 * with the status of that failure.
 */
@Documented
@Constraint(validatedBy = CertExistsAndHasPrivateKeyValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface CertExistsAndHasPrivateKey {

    // Used as the violation text only when the validated load fails without a message of its own.
    String message() default "Certificate does not exist or has no private key";

    /**
     * Whether null is rejected.
     */
    boolean required() default true;

    // groups and payload are the members that every Bean Validation constraint must declare.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
