/*
 * Links an endpoint bind row to the endpoint and interface instance its keys reference.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.MediaHwEndpointBindBase;

import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper=true)
@Getter @Setter
public class MediaHwEndpointBind extends MediaHwEndpointBindBase {

    /**
     * The key held here is endpointid.
     */
    @Assoc(fkHere="endpointid")
    private MediaHwEndpoint mediaHwEndpoint;

    /**
     * Gives only nodeid, with no target column as in MediaHwEndpoint.
     */
    @Assoc(fkHere="nodeid")
    private DbItfInstances dbItfInstances;
}
