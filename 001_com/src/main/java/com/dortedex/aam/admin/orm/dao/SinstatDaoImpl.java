/*
 * Reports the play state of every sink in a zone with one SQL query and maps its rows into
 * OpApiStats beans. The query returns one row per zone sink, ordered by sink id. Each column is
 * read by its alias and narrowed to Integer. The nested bean adds an enum view of the prop type
 * code.
 */
package com.dortedex.aam.admin.orm.dao;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.RsCommand;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.stereotype.Component;

@Component
public class SinstatDaoImpl implements SinstatDao {

    /**
     * The sink's stat names the playing device source. Its latest session tells on which prop it
     * was started, and the prop source of that prop and source gives the priority. Every join is a
     * left join, so an idle sink still gives a row with only its id set.
     */
    private static final String OP_API_STATS_SQL = """
            select azs.sinkid as sink_id, adss.sourceid as source_id,
                   ap.objecttype as object_type, ap.objectid as object_id, aps.priority as priority
            from aam_zone_sink azs
            left join aam_dev_sink_stat adss on adss.sinkid = azs.sinkid
            left join lateral (select ass.propid from aam_session ass where ass.sourceid = adss.sourceid
                               order by ass.id desc limit 1) ses on true
            left join aam_prop ap on ap.id = ses.propid
            left join aam_prop_source aps on aps.propid = ses.propid and aps.sourceid = adss.sourceid
            where azs.zoneid = :zoneId
            order by azs.sinkid""";

    private final DSConf dsConf;

    public SinstatDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<OpApiStats> getOpApiStats(Integer zoneId) {
        // Each column is read by its alias, so renaming an alias in OP_API_STATS_SQL needs the
        // same change here. Map.of rejects a null zoneId with NullPointerException, and the
        // returned list is unmodifiable.
        return RsCommand.selectMultipleVectors(dsConf, OP_API_STATS_SQL, Map.of("zoneId", zoneId)).stream()
                .map(row -> {
                    OpApiStats stats = new OpApiStats();
                    stats.setSinkId(toInteger(row.get("sink_id")));
                    stats.setSourceId(toInteger(row.get("source_id")));
                    stats.setObjectType(toInteger(row.get("object_type")));
                    stats.setObjectId(toInteger(row.get("object_id")));
                    stats.setPriority(toInteger(row.get("priority")));
                    return stats;
                })
                .toList();
    }

    private static Integer toInteger(Object value) {
        // Null stays null, which covers an idle sink's columns; any Number is narrowed with
        // intValue, so a Long 7 becomes 7, and a non-numeric value throws ClassCastException.
        return value == null ? null : ((Number) value).intValue();
    }

    /**
     * Play state of one sink; every field but sinkId is null while the sink is idle.
     */
    @Getter
    @Setter
    public static class OpApiStats {
        private Integer sinkId;
        private Integer sourceId;
        /**
         * Code of the NetspkEAamPropType of the prop the source was started on.
         */
        private Integer objectType;
        private Integer objectId;
        private Integer priority;

        public NetspkEAamPropType getObjectTypeEnum() {
            // Converts the stored code back to the enum on every call, through a new converter
            // each time.
            return new EnumConverterBase<>(NetspkEAamPropType.class).convertToEntityAttribute(objectType);
        }
    }
}
