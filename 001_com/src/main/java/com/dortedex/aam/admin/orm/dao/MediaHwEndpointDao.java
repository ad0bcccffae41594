/*
 * Contract to list every hardware media endpoint, fetch one by its id, and save one, which returns
 * the saved endpoint.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaHwEndpoint;

import java.util.List;

/**
 * Hardware media endpoints of the instances.
 */
public interface MediaHwEndpointDao {
    List<MediaHwEndpoint> getAllMedias();

    MediaHwEndpoint getMedia(Integer mediaHwId);

    MediaHwEndpoint save(MediaHwEndpoint mediaHwEndpoint);
}
