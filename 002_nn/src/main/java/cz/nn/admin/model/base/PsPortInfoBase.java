package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of ps_port_info: the state of a port as the engine reports it.
 */
@Getter
@Setter
@ToString
public class PsPortInfoBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Port (ps_virt_addr)
     */
    protected Integer virtaddr;
    /**
     * State code, see PsPortStateAttr
     */
    protected Integer stateattr;
}
