package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPgAnn;

import java.util.Optional;

/**
 * Paging announcements (pre, post and caller tone). An announcement is tied to its owner (a site
 * or a source) by an {@code aam_pg_ann_bind} row and plays its items in sequence order.
 */
public interface AamPgAnnDao {
    /**
     * Inserts the announcement and returns its generated id.
     */
    int create(AamPgAnn aamPgAnn);

    /**
     * The announcement bound to the owner with this bind type, loaded with that bind and with its
     * items that play a file (each with its library item), in sequence order.
     */
    Optional<AamPgAnn> getByFields(int type, int ownerType, int ownerId);

    /**
     * Like getByFields, but items without a file (tones, or a file not yet filled in) are loaded
     * too, and an announcement with no such items is found as well.
     */
    Optional<AamPgAnn> getByFieldsNullableFile(int type, int ownerType, int ownerId);

    /**
     * Deletes the announcements bound to the owner with this bind type, with their items and
     * binds.
     */
    void deleteByFields(int ownerType, int ownerId, int type);

    /**
     * Deletes the announcements that no bind points at, with their items.
     */
    void deleteUnused();

    /**
     * Deletes the announcements that play this library file, with their items and binds.
     */
    void deleteByFileId(Integer fileId);

    /**
     * Deletes every bind of the source and the announcements they point at.
     */
    void deleteBySrcId(Integer sourceId);
}
