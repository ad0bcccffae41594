/*
 * Reduces a query result list to its single element. getOneOpt returns empty for no rows and
 * rejects several, and getJustOne builds on it, turning empty into a 404 error that carries the
 * type's simple name.
 */
package com.dortedex.aam.admin.util;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;

import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpStatus;

/**
 * Reduces a query result that must hold one row. Unlike the common layer's NeedOneUtil, a missing
 * row is reported as an {@link AxisErrorException} (404 INSTANCE_NOT_FOUND), which the REST
 * layer answers directly.
 */
public class NeedOneUtil {

    private NeedOneUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The only element of list. No element throws 404 naming the type;
     * more than one throws IllegalStateException.
     */
    public static <T> T getJustOne(List<T> list, Class<T> type) {
        // The supplier builds the error only when the Optional is empty, and a list holding a
        // single null element also ends here as not found.
        return getOneOpt(list, type).orElseThrow(() -> new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                GeneralExceptionCodes.INSTANCE_NOT_FOUND, HttpStatus.NOT_FOUND.value(), type.getSimpleName())));
    }

    /**
     * The only element of list, or empty for a null or empty list. More than one throws
     * IllegalStateException.
     */
    public static <T> Optional<T> getOneOpt(List<T> list, Class<T> type) {
        if (list == null || list.isEmpty()) {
            return Optional.empty();
        }
        // Several rows surface as IllegalStateException rather than AxisErrorException, so they
        // are not answered as 404.
        if (list.size() > 1) {
            throw new IllegalStateException("Expected one " + type.getSimpleName() + ", found " + list.size());
        }
        // ofNullable turns a single null element into empty instead of throwing.
        return Optional.ofNullable(list.getFirst());
    }
}
