/*
 * Adds to the rule row its chain, joined through chainid, and enum views of the policy and
 * protocol codes.
 */
package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.NetIpFilterRuleBase;
import cz.nn.common.enums.NetEIpFilterPolicy;
import cz.nn.common.enums.NetEIpProtocol;
import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A rule of an IP filter chain, with its chain.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class NetIpFilterRule extends NetIpFilterRuleBase {

    @Assoc(fkHere = "chainid")
    private NetIpFilterChain chain;

    /**
     * Each call builds a new converter over the stored code. There are no enum setters, so writes
     * go to policy and protocol directly.
     */
    public NetEIpFilterPolicy getPolicyEnum() {
        return new EnumConverterBase<>(NetEIpFilterPolicy.class).convertToEntityAttribute(policy);
    }

    public NetEIpProtocol getProtocolEnum() {
        return new EnumConverterBase<>(NetEIpProtocol.class).convertToEntityAttribute(protocol);
    }
}
