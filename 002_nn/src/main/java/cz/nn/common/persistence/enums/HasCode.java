/*
 * EnumConverterBase and EnumAdapter read the stored integer only through getCode().
 */
package cz.nn.common.persistence.enums;

/**
 * An enum whose constants are stored in the database as integer codes.
 */
public interface HasCode {

    int getCode();
}
