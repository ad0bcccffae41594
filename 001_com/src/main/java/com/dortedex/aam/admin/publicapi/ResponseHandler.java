/*
 * Wraps a response body in a ResponseEntity with the given status and adds pagination headers for
 * the total count, the zero-based page index and the page size. One overload derives these from a
 * Meta offset and limit; the other reads them from a Spring Data Page and Pageable and also adds a
 * Link header from a HATEOAS model.
 */
package com.dortedex.aam.admin.publicapi;

import cz.nn.common.spring.web.page.Meta;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ResponseHandler {
    private static final String COUNT = "Pagination-Count";
    private static final String PAGE = "Pagination-Page";
    private static final String LIMIT = "Pagination-Limit";

    public <T> ResponseEntity<T> addPaginationHeaders(HttpStatus status, T content, Meta meta) {
        return ResponseEntity.status(status)
                .header(COUNT, String.valueOf(meta.getCount()))
                .header(PAGE, String.valueOf(meta.getOffset() / meta.getLimit()))
                .header(LIMIT, String.valueOf(meta.getLimit()))
                .body(content);
    }

    public ResponseEntity addPaginationHeaders(HttpStatus status, Pageable pageable, Page pages, PagedModel model) {
        return ResponseEntity.status(status)
                .header(COUNT, String.valueOf(pages.getTotalElements()))
                .header(PAGE, String.valueOf(pageable.getPageNumber()))
                .header(LIMIT, String.valueOf(pageable.getPageSize()))
                .header(HttpHeaders.LINK, String.valueOf(model.getLinks()))
                .body(pages.getContent());
    }
}
