package com.dortedex.aam.admin.enums;

/**
 * Status decoded from a result type and result id pair (see AamResultStatusUtil). Each result
 * type has its own enum; the id 0 of every type decodes to {@link AamGeneralResultStatus#OK}, so
 * callers can test any status against that one constant.
 */
public interface AamResultStatus {

    int getCode();

    String name();
}
