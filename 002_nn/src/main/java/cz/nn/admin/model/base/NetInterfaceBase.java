package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_interface: a network interface of a node.
 */
@Getter
@Setter
@ToString
public class NetInterfaceBase {

    /**
     * Database identifier, taken from net_interface_id_seq by the writer
     */
    @Id(type = IdType.PASSED)
    protected Integer id;
    /**
     * Node (db_itf_instances) the interface belongs to
     */
    protected Integer nodeid;
    /**
     * Interface name
     */
    protected String name;
    /**
     * Whether the interface is present and usable
     */
    protected boolean valid;
}
