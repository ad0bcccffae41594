/*
 * Adds the stack's virtual port address and an enum setter for the configuration type.
 */
package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.SipStackCfgBase;
import cz.nn.common.enums.SipStackECfgType;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Configuration of a SIP stack on a port, with the port's virtual address.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SipStackCfg extends SipStackCfgBase {

    /**
     * PsVirtAddr's key column is virtaddr, not id, so the join names both sides: this row's port
     * against virtaddr.
     */
    @Assoc(fkHere = "port=virtaddr")
    private PsVirtAddr psVirtAddr;

    public void setTypeEnum(SipStackECfgType typeEnum) {
        this.type = typeEnum.getCode();
    }
}
