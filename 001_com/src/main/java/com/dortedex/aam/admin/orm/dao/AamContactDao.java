/*
 * Data access contract for contacts: list them all, save one, or delete every contact of a given
 * type.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamContact;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamContactType;

import java.util.List;

/**
 * Site contacts, at most one of each contact type in use.
 */
public interface AamContactDao {
    List<AamContact> getContacts();

    void deleteByType(NetspkEAamContactType type);

    void save(AamContact aamContact);
}
