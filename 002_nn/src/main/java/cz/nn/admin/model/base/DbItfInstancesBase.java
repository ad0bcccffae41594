package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of db_itf_instances: one row per server node (instance).
 */
@Getter
@Setter
@ToString
public class DbItfInstancesBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Node name
     */
    protected String name;
}
