package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamAudioProfile;

import java.util.List;

/**
 * Audio profiles offered for input bridging.
 */
public interface AamAudioProfileDao {
    /**
     * Profiles ordered by id. With nonPcm true only the profiles whose codec is not PCM.
     */
    List<AamAudioProfile> getProfiles(Boolean nonPcm);
}
