/*
 * Declares text-profile operations: saving, lookups by id, ids, source or light profile, listing
 * profiles with a site, deleting, checking whether a profile is referenced, and moving references
 * to a replacement.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTextProfile;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface AamTextProfileDao {

    void save(AamTextProfile aamTextProfile);

    AamTextProfile getById(long id);

    List<AamTextProfile> getAllOnSite();

    List<AamTextProfile> listByIds(Set<Integer> ids);

    Optional<AamTextProfile> findById(long id);

    void delete(long id);

    Optional<AamTextProfile> findBySourceId(Long sourceId);

    Optional<AamTextProfile> findByLightProfileId(Long lightProfileId);

    void replaceProfile(long textProfileId, Long replacementId);

    boolean isUsed(Long textProfileId);

}
