/*
 * Holds an identity-keyed named group; its fields have package access, so code in other packages
 * uses the generated getters and setters.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true) @Getter @Setter
public class DbItfExceptionGroupBase {

    @Id(type=IdType.IDENTITY)
    Long id;
    String name;
}
