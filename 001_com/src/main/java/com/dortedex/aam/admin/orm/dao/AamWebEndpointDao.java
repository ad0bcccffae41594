/*
 * Declares saving of web endpoints and loading them all, by id, or with the property sources of
 * one source type.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamWebEndpoint;

import java.util.List;

public interface AamWebEndpointDao {
    void save(AamWebEndpoint aamWebEndpoint);

    List<AamWebEndpoint> getAamWebEndpoints();

    List<AamWebEndpoint> getAamWebEndpointsWithPropSrc(int sourceType);
    AamWebEndpoint getAamWebEndpoint(Integer id);
}
