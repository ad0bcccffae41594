/*
 * Adds the associated DbItfInstances record to a hardware endpoint row; Lombok supplies the no-arg
 * constructor and accessors.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.MediaHwEndpointBase;

import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class MediaHwEndpoint extends MediaHwEndpointBase {

    /**
     * Joins this row's nodeid column to the instance's id.
     */
    @Assoc(fkHere = "nodeid=id")
    private DbItfInstances instance;
}
