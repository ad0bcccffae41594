/*
 * Adds to the chain row a read-only enum view of its application type code.
 */
package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.NetIpFilterChainBase;
import cz.nn.common.enums.NetEIpFilterAppType;
import cz.nn.common.persistence.enums.EnumConverterBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An IP filter chain of one application, protocol and port.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class NetIpFilterChain extends NetIpFilterChainBase {

    /**
     * No setter pairs with it, so writers set apptype directly as a code.
     */
    public NetEIpFilterAppType getAppTypeEnum() {
        return new EnumConverterBase<>(NetEIpFilterAppType.class).convertToEntityAttribute(apptype);
    }
}
