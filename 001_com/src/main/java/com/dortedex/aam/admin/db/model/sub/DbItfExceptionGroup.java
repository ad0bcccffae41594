/*
 * Entity subclass for an exception group that adds its list of exception items, linked through the
 * exceptiongroupid column.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.DbItfExceptionGroupBase;

import cz.nn.nnmapper.Assoc;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class DbItfExceptionGroup extends DbItfExceptionGroupBase {

    @Assoc(fkThere = "exceptiongroupid")
    List<DbItfExceptionItem> exceptionItems;
}
