/*
 * Declares session data access: lookups by id, id list, prop and device source, and owner type and
 * id, plus saving and zone queries.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSession;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface AamSessionDao {

	List<AamSession> getAll();

	/**
	 * Returns the session or null, while findById below wraps the same lookup in an Optional.
	 */
	AamSession get(Integer id);

	List<AamSession> listByIds(Collection<Integer> ids);

	AamSession getByPropAndDevsrc(Integer id, Integer devsrcId);

	List<Integer> getSessionsZones(Integer id, Integer srcId);

	void save(AamSession aamSession);

	Optional<AamSession> findById(Integer id);

	List<AamSession> getByOwnerTypeAndId(Integer ownerId, NetspkEAamSessionOwnerType ownerType);

	List<AamSession> getSessionsWithPagingZones();

	/**
	 * Returns nested integer lists, one inner list per group, for the given session id and source
	 * type.
	 */
	List<List<Integer>> getSessionsZonesSinks(Integer id, NetspkEAamSourceType srcType);
}
