/*
 * Turns a list query result into an Optional, treating a null or empty list as no row and more
 * than one row as an error.
 */
package cz.nn.common.basic.data;

import java.util.List;
import java.util.Optional;

/**
 * Reduces a query result that may hold at most one row.
 */
public final class NeedOneUtil {

    private NeedOneUtil() {
    }

    /**
     * Empty for no row, the row for one.
     *
     * @throws IllegalStateException for more than one row
     */
    public static <T> Optional<T> getOneOpt(List<T> list, Class<T> type) {
        if (list == null || list.isEmpty()) {
            return Optional.empty();
        }
        // type only names the class in the message: three Foo rows throw "Expected at most one
        // Foo, found 3".
        if (list.size() > 1) {
            throw new IllegalStateException("Expected at most one " + type.getSimpleName() + ", found " + list.size());
        }
        return Optional.of(list.get(0));
    }
}
