/*
 * Declares data access for announcement binds, each keyed by bind type, owner type and owner id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPgAnnBind;

import java.util.Optional;

/**
 * Binds of paging announcements to their owners. A bind with a null pgannid switches the
 * announcement of its type off for the owner.
 */
public interface AamPgAnnBindDao {
    /**
     * Inserts the bind; null fields take the table defaults.
     */
    void create(AamPgAnnBind aamPgAnnBind);

    /**
     * Writes every field of the bind, nulls included.
     */
    void update(AamPgAnnBind aamPgAnnBind);

    /**
     * The owner's bind of this type; the oldest one if there are several.
     */
    Optional<AamPgAnnBind> getByFields(int type, int ownerType, int ownerId);

    /**
     * Removes every bind with these three keys, not only the one getByFields returns.
     */
    void deleteByFields(int type, int ownerType, int ownerId);
}
