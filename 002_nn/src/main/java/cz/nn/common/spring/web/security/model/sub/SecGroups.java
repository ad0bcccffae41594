/*
 * Maps one user group row together with the role maps that point at it.
 */
package cz.nn.common.spring.web.security.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Table SecGroups: a group of users sharing roles; its role maps have srctype 0 (group).
 */
@Getter
@Setter
@ToString
public class SecGroups {

    @Id(type = IdType.IDENTITY)
    private Integer id;

    private String name;

    private Integer defaultroleid;

    /**
     * Role maps whose srcid holds this group's id; the list starts empty rather than null.
     */
    @Assoc(fkThere = "srcid")
    private List<SecRoleMaps> secRoleMaps = new ArrayList<>();
}
