/*
 * Saves and loads scheduler events through two static Relation mappings that are shared by all
 * instances. The joined mapping fills in the text profile and text source that belong to an event.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;
import com.dortedex.aam.admin.db.model.sub.AamTextProfile;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOnePrim;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class AamSchedEventDaoImpl implements AamSchedEventDao {

	private final DSConf dsConf;

	// @formatter:off
	private static final Relation<AamSchedEvent> RELATION = new Relation<>(AamSchedEvent.class)
			.withNonInsertableNulls();

	private static final Relation<AamSchedEvent> RELATION_WITH_JOINS = new Relation<>(AamSchedEvent.class).withAlias("ase")
			.withJoins(
					new ToOnePrim<>(AamTextProfile.class).withAlias("atxp"),
					new ToOnePrim<>(AamTextSource.class).withAlias("atxs"))
			.withNonInsertableNulls();
	// @formatter:on

	public AamSchedEventDaoImpl(DSConf dsConf) {
		this.dsConf = dsConf;
	}

	@Override
	public void save(AamSchedEvent aamSchedEvent) {
		// Uses the join-free mapping, so saving writes only the event's own columns and skips null
		// fields on insert.
		RELATION.save(dsConf, aamSchedEvent);
	}

	@Override
	public AamSchedEvent get(Integer schedulerId) {
		// The left joins still return an event that has no text profile or text source; when no
		// row matches the id, the method returns null.
		return RELATION_WITH_JOINS.selectOneOpt(dsConf,"left join aam_text_profile atxp on (atxp.id = ase.textprofileid) left join aam_text_source atxs on (atxs.id = ase.textsourceid) where ase.id=:schedulerId", Map.of("schedulerId", schedulerId)).orElse(null);
	}
}
