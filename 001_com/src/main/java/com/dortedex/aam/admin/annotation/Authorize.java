package com.dortedex.aam.admin.annotation;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Attach required permissions to REST API
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Authorize {

    /**
     * Permissions required to access the resource
     */
    SecEPermission[] value();
}
