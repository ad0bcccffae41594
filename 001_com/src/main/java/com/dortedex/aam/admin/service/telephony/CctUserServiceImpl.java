/*
 * Creates call control users attached to a named group of a port, and keeps a user's number and
 * its router number in step. createCctUserInGroup finds or inserts the group with SQL, saves
 * properties pointing at it, then saves the user with those properties' id. updateVoipByUserId
 * writes a changed phone number to the user and to the router number found for that user. Each
 * method is @Transactional, so its steps commit together.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;
import com.dortedex.aam.admin.db.model.sub.CctProperties;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.orm.dao.telephony.CctPropertiesDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctRouterNumberDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctUserDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.netspeaker.common.gen.enums.CcEDestType;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A user belongs to a group through its properties: their out-destination is the group (type
 * GROUP). Groups are cct_groups(id, name, portid) rows, one per name and port, made on first use.
 */
@Slf4j
@Service
public class CctUserServiceImpl implements CctUserService {

    /**
     * Groups are keyed by name and port together; order by id with limit 1 settles on the lowest
     * id if duplicates exist.
     */
    private static final String SELECT_GROUP = "select id from cct_groups where name = :name and portid = :portId order by id limit 1";

    private static final String INSERT_GROUP = "insert into cct_groups (name, portid) values (:name, :portId) returning id";

    /**
     * Changes only prefixnum, leaving the router and the destination as they are.
     */
    private static final String UPDATE_ROUTER_NUMBER = "update cct_routers_number set prefixnum = :prefixnum where id = :id";

    private final CctUserDao cctUserDao;
    private final CctPropertiesDao cctPropertiesDao;
    private final CctRouterNumberDao cctRouterNumberDao;
    private final NamedParameterJdbcTemplate jdbc;

    public CctUserServiceImpl(CctUserDao cctUserDao, CctPropertiesDao cctPropertiesDao, CctRouterNumberDao cctRouterNumberDao,
                              NamedParameterJdbcTemplate jdbc) {
        this.cctUserDao = cctUserDao;
        this.cctPropertiesDao = cctPropertiesDao;
        this.cctRouterNumberDao = cctRouterNumberDao;
        this.jdbc = jdbc;
    }

    @Override
    @Transactional
    public Integer createCctUserInGroup(Integer portId, String name, String internalNumber, String groupName) {
        // One parameter map serves both the lookup and the insert, so both use the same name and
        // port.
        Map<String, Object> groupKey = Map.of("name", groupName, "portId", portId);
        List<Integer> groupIds = jdbc.queryForList(SELECT_GROUP, groupKey, Integer.class);
        // Inserts only when the lookup found nothing; queryForList avoids the exception an empty
        // queryForObject would raise.
        Integer groupId = groupIds.isEmpty() ? jdbc.queryForObject(INSERT_GROUP, groupKey, Integer.class) : groupIds.getFirst();

        CctProperties properties = new CctProperties();
        properties.setOutdestType(CcEDestType.GROUP.getCode());
        properties.setOutdestId(groupId);
        // Saved first, because the user below takes properties.getId() after this save.
        cctPropertiesDao.saveCctProperties(properties);

        CctUsers user = new CctUsers();
        user.setName(name);
        user.setInternalnumber(internalNumber);
        user.setPropertiesid(properties.getId());
        cctUserDao.saveCctUser(user);
        log.info("Call control user {} ({}) created in group {} of port {}", name, internalNumber, groupName, portId);
        return user.getId();
    }

    /**
     * Only a phone number that is set and differs from the stored one changes anything. An
     * unknown user answers 404.
     */
    @Override
    @Transactional
    public void updateVoipByUserId(Integer userId, VoipJson voipJson) {
        CctUsers user = cctUserDao.loadById(userId);
        if (user == null) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.OBJECT_DOES_NOT_EXISTS,
                    HttpStatus.NOT_FOUND.value(), "CCT_USERS", userId));
        }
        // A null voipJson counts as a missing phone number, so nothing changes after the user
        // check.
        String phoneNumber = voipJson != null ? voipJson.getPhoneNumber() : null;
        // An equal number returns early with no write: stored "201" and requested "201" stop here,
        // while "305" goes on.
        if (phoneNumber == null || Objects.equals(phoneNumber, user.getInternalnumber())) {
            return;
        }
        user.setInternalnumber(phoneNumber);
        cctUserDao.saveCctUser(user);
        // The router number is looked up by user id; a user without one has only its own number
        // changed.
        CctRoutersNumber routerNumber = cctRouterNumberDao.findByUserId(userId);
        if (routerNumber != null) {
            // Keeps the routed prefix equal to the user's new internal number.
            jdbc.update(UPDATE_ROUTER_NUMBER, Map.of("prefixnum", phoneNumber, "id", routerNumber.getId()));
        }
    }
}
