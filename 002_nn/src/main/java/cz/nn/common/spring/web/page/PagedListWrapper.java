/*
 * Wraps one page of items with a Meta computed from a Spring Data Page, or from a plain list taken
 * as one complete page.
 */
package cz.nn.common.spring.web.page;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.domain.Page;

/**
 * Envelope of one page of a list: {"data": [...], "meta": {"offset", "limit", "count"}}.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class PagedListWrapper<T> {

    private List<T> data;

    private Meta meta;

    /**
     * Page 2 of size 20 out of 57 items gives meta offset 40, limit 20, count 57. An unpaged page
     * counts as one page holding everything.
     */
    public PagedListWrapper(Page<T> page) {
        this.data = page.getContent();
        if (page.getPageable().isPaged()) {
            this.meta = new Meta(page.getPageable().getOffset(), page.getPageable().getPageSize(),
                    page.getTotalElements());
        } else {
            // An unpaged page has no offset or size, so limit is the number of items actually
            // returned.
            this.meta = new Meta(0, page.getNumberOfElements(), page.getTotalElements());
        }
    }

    /**
     * A whole list as one page.
     */
    public PagedListWrapper(List<T> list) {
        this.data = list;
        // The list must not be null; its size serves as both limit and count.
        this.meta = new Meta(0, list.size(), list.size());
    }
}
