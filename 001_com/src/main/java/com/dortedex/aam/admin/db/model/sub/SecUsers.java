/*
 * Adds enum-typed access to the inherited integer ownerType column on top of the Lombok bean.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SecUsersBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of sec_users with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SecUsers extends SecUsersBase {

    /**
     * A new EnumConverterBase is built on every call to turn the stored ownerType code into a
     * SecEUserOwnerType.
     */
    public SecEUserOwnerType getSecEUserOwnerType() {
        return new EnumConverterBase<>(SecEUserOwnerType.class).convertToEntityAttribute(ownerType);
    }

    /**
     * Writes the constant's code into ownerType, the same field the getter above decodes.
     */
    public void setOwnerTypeEnum(SecEUserOwnerType ownerTypeEnum) {
        ownerType = ownerTypeEnum.getCode();
    }
}
