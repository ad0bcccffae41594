package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_interface_bind: binds an object to an address type.
 */
@Getter
@Setter
@ToString
public class NetInterfaceBindBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Bound object type, see NetEInterfaceBindType
     */
    protected Integer objecttype;
    /**
     * Bound object id
     */
    protected Integer objectid;
    /**
     * Address type (net_interface_addr_type)
     */
    protected Integer addrtypeid;
}
