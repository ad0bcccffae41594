/*
 * Adds to the address type row an enum view of its integer type code.
 */
package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.NetInterfaceAddrTypeBase;
import cz.nn.common.enums.NetEInterfaceAddrType;
import cz.nn.common.persistence.enums.EnumConverterBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A use of an address (streaming, paging, web).
 */
@Getter
@Setter
@ToString(callSuper = true)
public class NetInterfaceAddrType extends NetInterfaceAddrTypeBase {

    /**
     * Builds a new converter on each call and maps the stored code back to its constant.
     */
    public NetEInterfaceAddrType getTypeEnum() {
        return new EnumConverterBase<>(NetEInterfaceAddrType.class).convertToEntityAttribute(type);
    }

    public void setTypeEnum(NetEInterfaceAddrType typeEnum) {
        // Stores only the code; a null argument throws NullPointerException.
        this.type = typeEnum.getCode();
    }
}
