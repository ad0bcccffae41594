/*
 * Builds one newest-first, paged event log from seven history tables. UNION combines them with
 * UNION ALL into a derived table named events, which has a single column layout, and each row is
 * tagged with its EventHistoryType code. list runs two queries over that same derived table: a
 * page of rows ordered by time with limit and offset, and a total count. It wraps both in a
 * PageImpl. EventLogRowMapper turns each row into an EventLog and keeps SQL NULLs as null Integers
 * rather than zeros.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.EventLog;
import com.dortedex.aam.admin.enums.EventHistoryType;

import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class EventLogDaoImpl implements EventLogDao {

  /**
   * Shared by the page query and the count query in list, and set once by the constructor.
   */
  private final NamedParameterJdbcTemplate jdbcTemplate;

  /**
   * COUNT and SELECT are only prefixes: each needs UNION appended, and UNION ends with the alias
   * events that their events.* refers to.
   */
  private static final String COUNT = "select count(events.*) from ";
  private static final String SELECT = "select events.* from ";

  /**
   * Every branch must return the same columns in the same order with compatible types, so absent
   * columns are filled with typed NULL casts. The nine %s placeholders are filled in text order at
   * class initialisation, so the formatted() arguments must keep that order. That order is UPDATE,
   * UPGRADE, SESSION, MULTICAST, DEVICE, then AAM_DEV as the device rows' objectType, SYSTEM,
   * LOGIN, then WEB as the login rows' ownerType. Session rows use left joins, so a session with
   * no matching source, category, playlist item or library file is still listed, with null
   * sourceCategoryType or filePath.
   */
  private static final String UNION =
          """
          (
          SELECT
              auh.id, %s as "type", auh."time" as "time", auh.ownerId as ownerId, auh.ownerType as ownerType, auh.objectId as objectId, auh.objectType as objectType
              , auh."event" as "event", auh.tags as tags, auh."specific" as "specific", auh.specificevent as "specificEvent", CAST(NULL AS int) as resultType, CAST(NULL AS int) as resultId
              , CAST(NULL AS int) as sourceId, CAST(NULL AS int) as sourceType, CAST(NULL AS varchar) as sourceName, CAST(NULL AS int) as sourceCategoryType, CAST(NULL AS int) as propId, null as filePath, CAST(NULL AS int) as status
              , CAST(NULL AS int) as duration, null as mCastGroup, CAST(NULL AS int) as mCastPort, CAST(NULL AS int) as devCount, CAST(NULL AS int) as failedCount, CAST(NULL AS int) as deviceType
          FROM aam_update_history auh
          UNION ALL
          SELECT
              diuh.id, %s as "type", diuh."timestamp" as "time", CAST(NULL AS int) as ownerId, CAST(NULL AS int) as ownerType, CAST(NULL AS int) as objectId, CAST(NULL AS int) as objectType
              , CAST(NULL AS int) as "event", CAST(NULL AS int) as tags, diuh.appversion as "specific", null as "specificEvent", CAST(NULL AS int) as resultType, CAST(NULL AS int) as resultId
              , CAST(NULL AS int) as sourceId, CAST(NULL AS int) as sourceType, CAST(NULL AS varchar) as sourceName, CAST(NULL AS int) as sourceCategoryType, CAST(NULL AS int) as propId, null as filePath, CAST(NULL AS int) as status
              , CAST(NULL AS int) as duration, null as mCastGroup, CAST(NULL AS int) as mCastPort, CAST(NULL AS int) as devCount, CAST(NULL AS int) as failedCount, CAST(NULL AS int) as deviceType
          FROM db_itf_upgrade_history diuh
          UNION ALL
          SELECT
              ash.id, %s as "type", ash."time" as "time", ash.ownerId as ownerId, ash.ownerType as ownerType, CAST(NULL AS int) as objectId, CAST(NULL AS int) as objectType
              , CAST(NULL AS int) as "event", CAST(NULL AS int) as tags, null as "specific", null as "specificEvent", ash."result_type" as resultType, ash.result_id as resultId
              , ash.sourceid as sourceId, ash.sourcetype as sourceType, ash.sourcename as sourceName, ac."type" as sourceCategoryType, ash.propid as propId, ali."path" as filePath, ash.status as status
              , CAST(NULL AS int) as duration, null as mCastGroup, CAST(NULL AS int) as mCastPort, CAST(NULL AS int) as devCount, CAST(NULL AS int) as failedCount, CAST(NULL AS int) as deviceType
          FROM aam_session_history ash
              left join aam_dev_source ads on ash.sourceid=ads.id left join aam_category ac on ads.categoryid=ac.id
              left join aam_playlist_item api on api.id=ash.pliid left join aam_library_item ali on api.fileid=ali.id
          UNION ALL
          SELECT
              adsh.id, %s as "type", adsh."time" as "time", CAST(NULL AS int) as ownerId, CAST(NULL AS int) as ownerType, adsh.objectid as objectId, adsh.objecttype as objectType
              , CAST(NULL AS int) as "event", CAST(NULL AS int) as tags, null as "specific", null as "specificEvent", adsh."result_type" as resultType, adsh.result_id as resultId
              , CAST(NULL AS int) as sourceId, CAST(NULL AS int) as sourceType, CAST(NULL AS varchar) as sourceName, CAST(NULL AS int) as sourceCategoryType, CAST(NULL AS int) as propId, null as filePath, adsh.status as status
              , adsh.duration as duration, adsh.mcastgroup as mCastGroup, adsh.mcastport as mCastPort, adsh.devices as devCount, adsh.faildevices as failedCount, CAST(NULL AS int) as deviceType
          FROM aam_dev_screening_history adsh
          UNION ALL
          SELECT
              adh.id, %s as "type", adh."time" as "time", CAST(NULL AS int) as ownerId, CAST(NULL AS int) as ownerType, adh.devid as objectId, %s as objectType
              , CAST(NULL AS int) as "event", CAST(NULL AS int) as tags, null as "specific", null as "specificEvent", CAST(NULL AS int) as resultType, CAST(NULL AS int) as resultId
              , CAST(NULL AS int) as sourceId, CAST(NULL AS int) as sourceType, CAST(NULL AS varchar) as sourceName, CAST(NULL AS int) as sourceCategoryType, CAST(NULL AS int) as propId, null as filePath, adh.status as status
              , CAST(NULL AS int) as duration, null as mCastGroup, CAST(NULL AS int) as mCastPort, CAST(NULL AS int) as devCount, CAST(NULL AS int) as failedCount, adh.type as deviceType
          FROM aam_dev_history adh
          UNION ALL
          SELECT
              asysh.id, %s as "type", asysh."time" as "time", CAST(NULL AS int) as ownerId, CAST(NULL AS int) as ownerType, CAST(NULL AS int) as objectId, CAST(NULL AS int) as objectType
              , CAST(NULL AS int) as "event", CAST(NULL AS int) as tags, null as "specific", null as "specificEvent", asysh.result_type as resultType, asysh.result_id as resultId
              , CAST(NULL AS int) as sourceId, CAST(NULL AS int) as sourceType, CAST(NULL AS varchar) as sourceName, CAST(NULL AS int) as sourceCategoryType, CAST(NULL AS int) as propId, null as filePath, asysh.status as status
              , CAST(NULL AS int) as duration, null as mCastGroup, CAST(NULL AS int) as mCastPort, CAST(NULL AS int) as devCount, CAST(NULL AS int) as failedCount, CAST(NULL AS int) as deviceType
          FROM aam_system_history asysh
          UNION ALL
          SELECT
              aulh.id, %s as "type", aulh."time" as "time", aulh.userid as ownerId, %s as ownerType, CAST(NULL AS int) as objectId, CAST(NULL AS int) as objectType
              , aulh.event as "event", CAST(NULL AS int) as tags, null as "specific", null as "specificEvent", CAST(NULL AS int) as resultType, CAST(NULL AS int) as resultId
              , CAST(NULL AS int) as sourceId, CAST(NULL AS int) as sourceType, CAST(NULL AS varchar) as sourceName, CAST(NULL AS int) as sourceCategoryType, CAST(NULL AS int) as propId, null as filePath, CAST(NULL AS int) as status
              , CAST(NULL AS int) as duration, null as mCastGroup, CAST(NULL AS int) as mCastPort, CAST(NULL AS int) as devCount, CAST(NULL AS int) as failedCount, CAST(NULL AS int) as deviceType
          FROM aam_user_login_history aulh) events
          """
          .formatted(
              EventHistoryType.UPDATE.getCode(),
              EventHistoryType.UPGRADE.getCode(),
              EventHistoryType.SESSION.getCode(),
              EventHistoryType.MULTICAST.getCode(),
              EventHistoryType.DEVICE.getCode(),
              DbitfEUpdateType.AAM_DEV.getCode(),
              EventHistoryType.SYSTEM.getCode(),
              EventHistoryType.LOGIN.getCode(),
              NetspkEAamSessionOwnerType.WEB.getCode()
          );

  public EventLogDaoImpl(NamedParameterJdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

  /**
   * Only the pageable's size and number are read, and the order is fixed to newest first. For
   * example, page 2 with size 20 gives limit 20 offset 40.
   */
  @Override
  public Page<EventLog> list(Pageable pageable) {
    String page = """
        order by events.time desc limit %s offset %s"""
        .formatted(
            pageable.getPageSize(),
            pageable.getPageNumber()
                * pageable.getPageSize()
        );
    // No named parameters appear in the SQL, so an empty map is passed.
    List<EventLog> data = jdbcTemplate.query(SELECT + UNION + page, Map.of(), new EventLogRowMapper());
    // Counts the whole union regardless of the page, so PageImpl can report the total number of
    // pages.
    Long count = jdbcTemplate.queryForObject(COUNT + UNION, Map.of(), Long.class);
    return new PageImpl<>(data, pageable, count);
  }

  /**
   * Reads columns by the aliases given in UNION, so renaming an alias there requires the same
   * change here. The time column must be non-null: getTimestamp returns null for SQL NULL, and
   * toLocalDateTime would then throw a NullPointerException.
   */
  private static final class EventLogRowMapper implements RowMapper<EventLog> {
    @Override
    public EventLog mapRow(ResultSet rs, int rowNum) throws SQLException {
      return EventLog.builder()
          .id(rs.getInt("id"))
          .type(EventHistoryType.valueOf(rs.getInt("type")))
          .time(rs.getTimestamp("time").toLocalDateTime())
          .ownerId(getInteger(rs, "ownerId"))
          .ownerType(getInteger(rs, "ownerType"))
          .objectId(getInteger(rs, "objectId"))
          .objectType(getInteger(rs, "objectType"))
          .event(getInteger(rs, "event"))
          .tags(getInteger(rs, "tags"))
          .specific(rs.getString("specific"))
          .specificEvent(getInteger(rs, "specificEvent"))
          .resultId(getInteger(rs, "resultId"))
          .resultType(getInteger(rs, "resultType"))
          .sourceId(getInteger(rs, "sourceId"))
          .sourceType(getInteger(rs, "sourceType"))
          .sourceName(rs.getString("sourceName"))
          .sourceCategoryType(getInteger(rs, "sourceCategoryType"))
          .propId(getInteger(rs, "propId"))
          .filePath(rs.getString("filePath"))
          .status(getInteger(rs, "status"))
          .duration(getInteger(rs, "duration"))
          .mCastGroup(rs.getString("mCastGroup"))
          .mCastPort(getInteger(rs, "mCastPort"))
          .devCount(getInteger(rs, "devCount"))
          .failedCount(getInteger(rs, "failedCount"))
          .deviceType(getInteger(rs, "deviceType"))
          .build();
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull must be checked right after it to tell a real 0
     * from a missing value. For example, ownerId in an upgrade row is NULL and becomes null here,
     * not 0.
     */
    private Integer getInteger(ResultSet rs, String columnName) throws SQLException {
      int value = rs.getInt(columnName);
      return rs.wasNull() ? null : value;
    }
  }
}
