/*
 * Carries the SQL pieces a DAO appends to its query for one request, as built by
 * ObjectFilterFactory. Fields left unset on the builder keep their defaults: empty maps and empty
 * strings rather than nulls.
 */
package com.dortedex.aam.admin.util;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.domain.Pageable;

/**
 * A filter taken from request parameters, ready to append to a DAO's SQL: the where clause text
 * with named parameters, its parameter values, and the order and paging text. The count query
 * uses whereString with parameterMap; the page query adds sortString and uses
 * pagebleParameterMap, which also holds the paging values.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectFilter {

    /**
     * Values of the named parameters in whereString.
     */
    @Builder.Default
    private Map<String, Object> parameterMap = new HashMap<>();

    /**
     * parameterMap plus the values of the paging parameters in sortString.
     */
    @Builder.Default
    private Map<String, Object> pagebleParameterMap = new HashMap<>();

    /**
     * Where clause text with named placeholders; empty means no condition.
     */
    @Builder.Default
    private String whereString = "";

    /**
     * Order by and limit/offset text; empty without paging.
     */
    @Builder.Default
    private String sortString = "";

    /**
     * The paging the filter was built with, kept beside the text; null when none was given.
     */
    private Pageable pageable;
}
