/*
 * Implements the colour-map DAO with two Relations under alias acm. A plain one serves save and
 * delete, and a joined one fills each mapping's colour on every read. Reads filter by objectid
 * together with the colouring type code, so a scheduler and an event with the same number never
 * mix.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamColour;
import com.dortedex.aam.admin.db.model.sub.AamColourMap;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamColouringType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOnePrim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AamColourMapDaoImpl implements AamColourMapDao {

    private final DSConf dsConf;
    /**
     * Used only for writes, so it loads no colour.
     */
    private final Relation<AamColourMap> relation = new Relation<>(AamColourMap.class).withAlias("acm");

    /**
     * Reads the mapping with its colour (getColor), which the event lists turn into the hex value.
     */
    private final Relation<AamColourMap> selectRelation = new Relation<>(AamColourMap.class).withAlias("acm")
            .withJoins(new ToOnePrim<>(AamColour.class).withAlias("acmc"));

    public AamColourMapDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Optional<AamColourMap> getSchedulerColorMap(Integer schedulerId) {
        // Should there be several mappings for one scheduler, the oldest one counts.
        return selectRelation.selectMany(dsConf, "where acm.objectid = :objectid and acm.type = :type order by acm.id",
                Map.of("objectid", schedulerId, "type", NetspkEAamColouringType.SCHEDULER.getCode())).stream().findFirst();
    }

    @Override
    public List<AamColourMap> getSchedulerColorMaps(Collection<Integer> schedulerIds) {
        // An empty collection would expand to "in ()", which is not valid SQL.
        if (schedulerIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Fetches the mappings of many schedulers in one query, ordered by id. A caller that keeps
        // the first mapping per scheduler therefore gets the same one that getSchedulerColorMap
        // returns.
        return selectRelation.selectMany(dsConf, "where acm.objectid in (:objectids) and acm.type = :type order by acm.id",
                Map.of("objectids", schedulerIds, "type", NetspkEAamColouringType.SCHEDULER.getCode()));
    }

    @Override
    public AamColourMap getCalendarColorMap(Integer eventId) {
        // Unlike the scheduler lookup, this returns the row itself rather than an Optional, so an
        // event without a colour surfaces as the exception stated on the interface.
        return selectRelation.selectOne(dsConf, "where acm.objectid = :objectid and acm.type = :type",
                Map.of("objectid", eventId, "type", NetspkEAamColouringType.CALENDAR.getCode()));
    }

    @Override
    public void save(AamColourMap aamColourMap) {
        relation.save(dsConf, aamColourMap);
    }

    @Override
    public void delete(Integer id) {
        // Deletes by the mapping's own id, not by objectid.
        relation.deleteOneById(dsConf, id);
    }
}
