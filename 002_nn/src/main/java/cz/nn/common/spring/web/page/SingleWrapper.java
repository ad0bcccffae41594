/*
 * Wraps one object in a data property, the same envelope the list wrappers use.
 */
package cz.nn.common.spring.web.page;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Envelope of a single object: {"data": {...}}.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SingleWrapper<T> {

    private T data;
}
