/*
 * Contract for persisting SIP stack registrar records and looking them up by id, user id or user
 * agent. findById wraps its result in Optional, while load returns the entity directly.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;

import java.util.List;
import java.util.Optional;

public interface SipStackRegistrarDao {
    SipStackRegistrar save(SipStackRegistrar registrar);

    void update(SipStackRegistrar registrar);

    List<SipStackRegistrar> loadAll();

    SipStackRegistrar load(Integer id);

    SipStackRegistrar loadByUserId(Integer userId);

    List<SipStackRegistrar> findByUserAgent(String uAgent);

    List<SipStackRegistrar> findByUserAgentWithExcludes(String uAgent, List<Integer> sipUserIds);

    Optional<SipStackRegistrar> findById(Integer id);
}
