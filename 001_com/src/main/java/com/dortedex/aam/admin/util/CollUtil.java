/*
 * Offers a reflection-based helper that maps each list element to a freshly made object of a
 * target class.
 */
package com.dortedex.aam.admin.util;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Collection helpers.
 */
public class CollUtil {

    private CollUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Converts each element into a new instance of targetClass, made with its no-argument
     * constructor and filled by converter. A null source gives an empty list.
     */
    public static <S, T> List<T> convertList(List<S> source, BiConsumer<S, T> converter, Class<T> targetClass) {
        List<T> result = new ArrayList<>();
        // Returns an empty, modifiable list rather than null, so callers can iterate or add
        // without a check.
        if (source == null) {
            return result;
        }
        for (S item : source) {
            try {
                // A fresh target per element; targetClass needs a no-argument constructor the
                // caller can reach, else the catch below applies.
                T target = targetClass.getDeclaredConstructor().newInstance();
                converter.accept(item, target);
                result.add(target);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                // Any reflection failure aborts the whole conversion as an unchecked exception;
                // elements already converted are dropped.
                throw new IllegalArgumentException("Cannot create " + targetClass.getName(), e);
            }
        }
        return result;
    }
}
