package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.SecUsers;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface SecUsersDao {

    /**
     * Get the SecUser with `login`="Speaker" representing global (non-site-specific) speaker
     * and with `ownerId`=speaker MsgBChan's id.
     *
     * NOTE: Exactly one such user must exist, otherwise an error is thrown.
     *
     * @return SecUser speaker user
     */
    SecUsers getSpeakerSecUser();

    void updateSpeakerSecUser(SecUsers secUser);

    // sec user for site API
    SecUsers getSiteApiSecUser(AamSite aamSite);

    void updateSiteApiSecUser(SecUsers secUser);

    SecUsers getSecUser(Integer id);

    void saveSecUser(SecUsers secUser);

    /**
     * query is a name prefix, and null lists all. Only users of owner type 0 are listed.
     */
    Page<SecUsers> getSecUsers(Pageable pageable, String query);

    void deleteSecUser(Integer id);

    SecUsers getSecUserByUsername(String username);
    SecUsers getApiSecUserByUsername(String username);

    boolean checkLoginExists(String login);

    /**
     * A non-null ownerId leaves that owner's rows out of the count, so the login it already holds
     * does not count as taken.
     */
    boolean checkSipLoginExists(String login, Integer ownerId);

    List<SecUsers> getSecUsersByOwnerType(int ownerType);

    List<SecUsers> listByIds(Set<Integer> ids);
}
