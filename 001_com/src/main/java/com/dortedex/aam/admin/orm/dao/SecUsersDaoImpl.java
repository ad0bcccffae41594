/*
 * Loads, saves and queries sec_users rows through the mapper, with lookups split by owner type:
 * the global speaker account owned by the speaker channel, per-site API accounts, ordinary users
 * with owner type 0, and SIP stack users. getSpeakerSecUser first asks MsgbtChanDao for the owning
 * channel id, so that DAO's errors also surface here. saveSecUser uses the Relation configured
 * withNonInsertableNulls, while the other save methods use the default one.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.MsgbtChan;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.util.NeedOneUtil;

import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.pagingsorting.PostgresPageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class SecUsersDaoImpl implements SecUsersDao {

    /**
     * Sort property names accepted from Pageable, mapped to column names for getSecUsers. Its
     * single entry maps name to name.
     */
    public static final Map<String, String> ALLOWED_SORT_COLUMNS = Map.of(
            "name", "name"
    );
    /**
     * Used as field keys for loadManyByFields. In checkSipLoginExists LOGIN is both column and
     * parameter name, while the owner constants serve only as parameter names.
     */
    public static final String LOGIN = "login";
    public static final String OWNER_ID = "ownerId";
    public static final String OWNER_TYPE = "ownerType";

    private final DSConf dsConf;

    Relation<SecUsers> secRelation = new Relation<>(SecUsers.class);
    /**
     * Same entity mapping but withNonInsertableNulls. Only saveSecUser uses it.
     */
    Relation<SecUsers> secRelationNullable = new Relation<>(SecUsers.class).withNonInsertableNulls();

    private final MsgbtChanDao msgbtChanDao;
    private final AamSiteDao aamSiteDao;

    public SecUsersDaoImpl(DSConf dsConf, MsgbtChanDao msgbtChanDao, AamSiteDao aamSiteDao) {
        this.dsConf = dsConf;
        this.msgbtChanDao = msgbtChanDao;
        this.aamSiteDao = aamSiteDao;
    }

    @Override
    public SecUsers getSpeakerSecUser() {
        // Fails with the channel lookup's error, before any user query, when there are not exactly
        // two speaker channels.
        MsgbtChan msgbtChan = msgbtChanDao.getMsgbtChan();

        List<SecUsers> secUsers = secRelation.loadManyByFields(dsConf,
                Map.of(
                        LOGIN, "Speaker",
                        OWNER_TYPE, SecEUserOwnerType.MSGB_CHAN.getCode(),
                        OWNER_ID, msgbtChan.getId()
                )
        );

        // More than one match and no match raise distinct 500-status errors, so a returned user is
        // always the single match.
        if (secUsers.size() > 1) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            ServerExceptionCodes.MULTIPLE_GLOBAL_SPEAKER_ACCOUNTS,
                            HttpStatus.INTERNAL_SERVER_ERROR.value()
                    )
            );
        }
        if (secUsers.size() == 0) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.NO_GLOBAL_SPEAKER_ACCOUNT,
                    HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
        return secUsers.get(0);
    }

    @Override
    public void updateSpeakerSecUser(SecUsers secUsers) {
        secRelation.save(dsConf, secUsers);
    }

    @Override
    public SecUsers getSiteApiSecUser(AamSite aamSite) {
        // Unlike the speaker lookup, this one does not filter on login, so any user owned by the
        // site counts.
        List<SecUsers> secUsers = secRelation.loadManyByFields(dsConf, Map.of(
                OWNER_TYPE, SecEUserOwnerType.SITE.getCode(),
                OWNER_ID, aamSite.getId()
                )
        );
        if (secUsers.size() > 1) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            ServerExceptionCodes.MULTIPLE_GLOBAL_SITE_API_ACCOUNTS,
                            HttpStatus.INTERNAL_SERVER_ERROR.value()
                    )
            );
        }
        // Zero matches returns null instead of throwing, so callers must handle a site that has no
        // API account.
        if (secUsers.size() == 0) {
            return null;
        }
        return secUsers.get(0);
    }

    @Override
    public void updateSiteApiSecUser(SecUsers secUsers) {
        secRelation.save(dsConf, secUsers);
    }

    @Override
    public SecUsers getSecUser(Integer userId) {
        return secRelation.loadOneById(dsConf, userId);
    }

    @Override
    public void saveSecUser(SecUsers secUser) {
        secRelationNullable.save(dsConf, secUser);
    }

    @Override
    public Page<SecUsers> getSecUsers(Pageable pageable, String query) {
        Map<String, Object> parameters = new HashMap<>();

        // Pages only owner type 0 users. The _1 alias must match the alias passed to
        // PostgresPageUtil below.
        String condition = " where _1.owner_type=0";
        // A non-null query becomes a prefix match. For example, query "adm" binds "adm%" to name,
        // and LIKE makes the match case-sensitive.
        if (query != null) {
            condition += " and _1.name LIKE :query";
            parameters.put("query", query + "%");
        }
        Page<SecUsers> result = PostgresPageUtil.selectPagedResult(
                dsConf, secRelation, pageable, ALLOWED_SORT_COLUMNS, "_1", condition, parameters
        );

        return result;
    }

    @Override
    public void deleteSecUser(Integer userId) {
        secRelation.deleteOneById(dsConf, userId);
    }

    @Override
    public SecUsers getSecUserByUsername(String username) {
        // Looks up an ordinary user by login with owner type 0. NeedOneUtil.getJustOne decides the
        // outcome on zero or several matches.
        List<SecUsers> secUsers = secRelation.loadManyByFields(dsConf,
                Map.of(
                        LOGIN, username,
                        OWNER_TYPE, 0
                )
        );
        return NeedOneUtil.getJustOne(secUsers, SecUsers.class);
    }

    @Override
    public SecUsers getApiSecUserByUsername(String username) {
        // Same lookup as getSecUserByUsername, but restricted to site-owned API accounts.
        List<SecUsers> secUsers = secRelation.loadManyByFields(dsConf,
                Map.of(
                        LOGIN, username,
                        OWNER_TYPE, SecEUserOwnerType.SITE.getCode()
                )
        );
        return NeedOneUtil.getJustOne(secUsers, SecUsers.class);
    }

    @Override
    public boolean checkLoginExists(String login) {
        // Counts across every owner type, so a login used by any kind of account counts as taken.
        String sql = "select count(1) from sec_users where login = :login";
        Map<String, Object> params = Map.of("login", login);

        Long countResult = RsCommand.selectOneScalar(dsConf, Long.class, sql, params);
        return countResult != 0L;
    }

    @Override
    public boolean checkSipLoginExists(String login, Integer ownerId) {
        // Yields select count(1) from sec_users where login = :login and owner_type = :ownerType,
        // bound to the SIP stack user type.
        String sql = "select count(1) from sec_users where " + LOGIN + " = :" + LOGIN
                + " and owner_type = :" + OWNER_TYPE;
        // Copied into a HashMap because Map.of is immutable and ownerId may be added below.
        Map<String, Object> params = new HashMap<>(Map.of(
                LOGIN, login,
                OWNER_TYPE, SecEUserOwnerType.SIP_STACK_USER.getCode()
        ));

        // Excludes rows of the given owner, so re-saving an owner's own login is not flagged. For
        // example, login "x" held only by owner 5 gives false for ownerId 5 and true for null.
        if (ownerId != null) {
            sql += " and owner_id <> :" + OWNER_ID;
            params.put(OWNER_ID, ownerId);
        }

        Long countResult = RsCommand.selectOneScalar(dsConf, Long.class, sql, params);
        return countResult != 0L;
    }

    @Override
    public List<SecUsers> getSecUsersByOwnerType(int ownerType) {
        return secRelation.loadManyByFields(dsConf,
                Map.of(OWNER_TYPE, ownerType)
        );
    }

    @Override
    public List<SecUsers> listByIds(Set<Integer> ids) {
        return secRelation.selectMany(dsConf,
                " where id in (:ids)",
                Map.of("ids", ids)
        );
    }

}
