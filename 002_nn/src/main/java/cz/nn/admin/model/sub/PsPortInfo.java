/*
 * Adds to the port state row an enum view of its stateattr code.
 */
package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.PsPortInfoBase;
import cz.nn.common.enums.PsPortStateAttr;
import cz.nn.common.persistence.enums.EnumConverterBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The state of a port as the engine reports it.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class PsPortInfo extends PsPortInfoBase {

    /**
     * Converts with a new converter on each call; there is no setter, so writes use stateattr
     * directly.
     */
    public PsPortStateAttr getStateattrEnum() {
        return new EnumConverterBase<>(PsPortStateAttr.class).convertToEntityAttribute(stateattr);
    }
}
