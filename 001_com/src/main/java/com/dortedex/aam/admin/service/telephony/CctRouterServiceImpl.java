/*
 * Finds or creates a router by name, and inserts router numbers that send a phone number to a call
 * control user. It uses plain SQL whose returning clause hands back the generated id, each method
 * in its own transaction.
 */
package com.dortedex.aam.admin.service.telephony;

import cz.nn.netspeaker.common.gen.enums.CcEDestType;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes routers and router numbers with SQL: cct_routers(id, name, sip) and
 * cct_routers_number(id, routerid, prefixnum, dest_type, dest_id), whose dest_type USER and
 * dest_id name the call control user a number reaches.
 */
@Slf4j
@Service
public class CctRouterServiceImpl implements CctRouterService {

    /**
     * Order by id with limit 1 settles on the lowest id when several routers share a name, so
     * repeated lookups agree.
     */
    private static final String SELECT_ROUTER = "select id from cct_routers where name = :name order by id limit 1";

    private static final String INSERT_ROUTER = "insert into cct_routers (name, sip) values (:name, :sip) returning id";

    private static final String INSERT_ROUTER_NUMBER = "insert into cct_routers_number (routerid, prefixnum, dest_type, dest_id)"
            + " values (:routerId, :prefixnum, :destType, :destId) returning id";

    private final NamedParameterJdbcTemplate jdbc;

    public CctRouterServiceImpl(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    @Transactional
    public Integer createOrGetRouterByName(String name, boolean sipRouter) {
        // queryForList rather than queryForObject, so a missing router gives an empty list instead
        // of an exception.
        List<Integer> ids = jdbc.queryForList(SELECT_ROUTER, Map.of("name", name), Integer.class);
        if (!ids.isEmpty()) {
            return ids.getFirst();
        }
        // Reached only when no router has this name; sipRouter is written only here, so an
        // existing router keeps its own sip value.
        Integer id = jdbc.queryForObject(INSERT_ROUTER, Map.of("name", name, "sip", sipRouter), Integer.class);
        log.info("Router {} created with id {}", name, id);
        return id;
    }

    @Override
    @Transactional
    public Integer createCctRoutersNumber(Integer userId, Integer routerId, String phoneNumber) {
        // The number always targets a user (dest_type USER), and the phone number is stored as
        // prefixnum.
        return jdbc.queryForObject(INSERT_ROUTER_NUMBER, Map.of(
                "routerId", routerId,
                "prefixnum", phoneNumber,
                "destType", CcEDestType.USER.getCode(),
                "destId", userId), Integer.class);
    }
}
