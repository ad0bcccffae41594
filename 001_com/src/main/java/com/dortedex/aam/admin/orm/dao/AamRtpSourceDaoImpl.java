/*
 * Stores and reads RTP sources through the mapper's Relation API, using the injected DSConf for
 * each call. Each method builds a fresh Relation, so no mapping state is shared between calls.
 * Destination queries join the sink table and the payload-type table so that the results carry
 * both.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSinkType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamRtpSourceDaoImpl implements AamRtpSourceDao {

	private final DSConf dsConf;

	public AamRtpSourceDaoImpl(DSConf dsConf) {
		this.dsConf = dsConf;
	}

	@Override
	public AamRtpSource saveAamRtpSource(AamRtpSource aamRtpSource) {
		// Null fields are skipped on both insert and update, so a null property does not overwrite
		// the stored column.
		var relation = new Relation<>(AamRtpSource.class)
				.withNonInsertableNulls()
				.withNonUpdatableNulls();
		var noninsertableFields = new ArrayList<String>();
		// When originport is null it is also listed by name as non-insertable, so the insert
		// leaves out that column.
		if (aamRtpSource.getOriginport() == null) {
			noninsertableFields.add("originport");
		}
		// With no null originport the array is empty, so no extra field is excluded.
		relation.withNonInsertableFields(noninsertableFields.toArray(new String[noninsertableFields.size()]));
		relation.save(dsConf, aamRtpSource);
		// Returns the same instance that was passed in, after the mapper's save.
		return aamRtpSource;
	}

	@Override
	public void deleteAamRtpSource(int id) {
		var relation = new Relation<>(AamRtpSource.class);
		relation.deleteOneById(dsConf, id);
	}

	@Override
	public AamRtpSource getAamRtpSource(Integer id) {
		var relation = new Relation<>(AamRtpSource.class)
				.withJoins(
						new ToMany<>(AamRtpSourcePt.class).withAlias("arsp")
				);
		return relation.loadOneById(dsConf, id);
	}

	@Override
	public List<AamRtpSource> getAamRtpDestinations() {
		var relation = new Relation<>(AamRtpSource.class).withAlias("ars")
				.withJoins(
						new ToOne<>(AamDevSink.class).withAlias("ads"),
						new ToMany<>(AamRtpSourcePt.class).withAlias("arsp")
				);
		// The plain joins keep only sources that have a matching sink row and at least one
		// payload-type row. Results are sorted by sink name.
		return relation.selectMany(dsConf, "join aam_dev_sink ads on ars.id = ads.propid and ads.type = 32 join aam_rtp_source_pt arsp on arsp.sourceid = ars.id order by ads.name");
	}

	@Override
	public AamRtpSource getAamRtpDestination(int id) {
		var relation = new Relation<>(AamRtpSource.class).withAlias("ars")
				.withJoins(
						new ToOne<>(AamDevSink.class).withAlias("ads"),
						new ToMany<>(AamRtpSourcePt.class).withAlias("arsp")
				);
		// The sink type comes from the enum code, and the id is bound as the named parameter :id
		// instead of being put into the SQL text.
		return relation.selectOne(dsConf, "join aam_dev_sink ads on ars.id = ads.propid and ads.type = " + NetspkEAamSinkType.RTP.getCode() + " join aam_rtp_source_pt arsp on arsp.sourceid = ars.id where ars.id=:id", Map.of("id", id));
	}

	@Override
	public List<AamRtpSource> getAll() {
		var relation = new Relation<>(AamRtpSource.class);
		return relation.loadManyAll(dsConf);
	}

	@Override
	public List<AamRtpSource> getByPort(int port) {
		var relation = new Relation<>(AamRtpSource.class);
		// Matches rows whose port column equals the given port and may return several.
		return relation.loadManyByFields(dsConf, Map.of("port", port));
	}
}
