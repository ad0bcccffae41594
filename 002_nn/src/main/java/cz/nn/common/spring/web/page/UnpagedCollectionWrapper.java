/*
 * Wraps a whole collection in a data property with no meta, for lists that are sent without
 * paging.
 */
package cz.nn.common.spring.web.page;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Envelope of a whole collection sent at once: {"data": [...]}.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class UnpagedCollectionWrapper<T> {

    private Collection<T> data;
}
