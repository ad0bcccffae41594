/*
 * Generic JPA converter that each subclass binds to one HasCode enum; writing returns getCode(),
 * and reading scans the constants for an equal code.
 */
package cz.nn.common.persistence.enums;

import jakarta.persistence.AttributeConverter;

/**
 * Converts between a {@link HasCode} enum and its integer database code. A null or unknown code
 * gives null.
 */
public class EnumConverterBase<E extends Enum<E> & HasCode> implements AttributeConverter<E, Integer> {

    /**
     * Kept because the type argument is erased at runtime and getEnumConstants needs the class
     * object.
     */
    private final Class<E> enumClass;

    public EnumConverterBase(Class<E> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public Integer convertToDatabaseColumn(E attribute) {
        return attribute == null ? null : attribute.getCode();
    }

    @Override
    public E convertToEntityAttribute(Integer code) {
        if (code == null) {
            return null;
        }
        // Linear scan of the constants; if two constants shared a code, the one declared first
        // would win.
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.getCode() == code) {
                return constant;
            }
        }
        return null;
    }
}
