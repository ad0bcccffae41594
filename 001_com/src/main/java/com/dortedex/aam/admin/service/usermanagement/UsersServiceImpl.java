/*
 * Manages the application's stored users, each a local record linked to a security user and its
 * role mappings, against the users reported by the user management service. Listing starts from
 * the external list and removes names found locally. Adding looks up the requested users
 * externally, then gives existing local users only their missing roles or creates new ones.
 * Updating turns the requested roles into created and deleted mappings. A scheduled job deletes
 * local users whose SID the external service no longer returns.
 */
package com.dortedex.aam.admin.service.usermanagement;

import static com.dortedex.aam.admin.error.UserManagementExceptionCodes.AXIS_AAM_USER_DOES_NOT_EXISTS;
import static com.dortedex.aam.admin.service.usermanagement.UserManagementServiceImpl.SEC_ROLE_TO_JSON;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static cz.nn.netspeaker.common.gen.enums.SecESourceType.USER;

import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.api.json.UserShortJson;
import com.dortedex.aam.admin.api.json.UserUpdateJson;
import com.dortedex.aam.admin.api.json.UsersAddJson;
import com.dortedex.aam.admin.db.model.base.AamUserBase;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.SecRoleMapsDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.util.usermanagement.RoleUtil;
import com.dortedex.aam.admin.util.usermanagement.UserUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.security.json.RoleJson;
import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UsersServiceImpl implements UsersService {

    private final AamUserDao aamUserDao;

    private final SecUsersDao secUsersDao;

    private final SecRoleMapsDao secRoleMapsDao;

    /**
     * External user source; answers listing by domain and query and lookups of given users, and is
     * also handed to UserUtil when a new user is created.
     */
    private final UserManagementService userManagementService;

    public UsersServiceImpl(AamUserDao aamUserDao, SecUsersDao secUsersDao, SecRoleMapsDao secRoleMapsDao, UserManagementService userManagementService) {
        this.aamUserDao = aamUserDao;
        this.secUsersDao = secUsersDao;
        this.secRoleMapsDao = secRoleMapsDao;
        this.userManagementService = userManagementService;
    }

    /**
     * Copies the record's own fields and takes roles from getUserRoles, which reads
     * getSecUser().getSecRoleMaps(), so the record must come with its security user and a non-null
     * role map list.
     */
    public static final Function<AamUser, UserJson> AAM_USER_TO_JSON = aamUser -> {
        UserJson userJson = new UserJson();
        userJson.setUsername(aamUser.getUsername());
        userJson.setFullName(aamUser.getFullname());
        userJson.setId(aamUser.getId());
        userJson.setSid(aamUser.getSid());
        userJson.setDomain(aamUser.isIsdomain());
        userJson.setRoles(getUserRoles(aamUser));
        return userJson;
    };

    @Override
    public List<UserJson> getAllUsers(boolean domain, String query, boolean includeAppUsers, Integer roleId) {
        List<UserJson> users = userManagementService.getUsers(domain, query);
        Set<String> filterNames = new HashSet<>();

        // Excluding app users puts every username stored locally for this domain into the
        // exclusion set, leaving only users not yet added to the application.
        if (!includeAppUsers) {
            filterNames.addAll(aamUserDao.listByDomain(domain).stream().map(AamUserBase::getUsername).collect(Collectors.toSet()));
        }

        // Users of this domain holding the given role are excluded too; both sources go into one
        // set, and matching is by username alone.
        if (roleId != null) {
            filterNames.addAll(aamUserDao.listByRoleIdAndDomain(roleId, domain).stream().map(AamUserBase::getUsername).collect(Collectors.toSet()));
        }

        // Example: external [carol, alice, bob] with alice stored locally and includeAppUsers
        // false gives [bob, carol].
        return users.stream().filter(userShortJson -> !filterNames.contains(userShortJson.getUsername())).sorted(Comparator.comparing(UserShortJson::getUsername)).toList();
    }

    @Override
    public List<UserJson> getAAMUsers() {
        // Every record from listAllWithRole is converted and sorted by username.
        List<AamUser> aamUsers = aamUserDao.listAllWithRole();

        return aamUsers
                .stream()
                .map(AAM_USER_TO_JSON)
                .sorted(Comparator.comparing(UserShortJson::getUsername))
                .toList();
    }

    @Override
    public UserJson getUserInfo(Integer id) {
        try {
            // getUser throws NoRecordException for an unknown id, which is turned into a 404 error
            // carrying that id.
            AamUser aamUser = aamUserDao.getUser(id);
            UserJson userJson = AAM_USER_TO_JSON.apply(aamUser);
            userJson.setRoles(getUserRoles(aamUser));
            userJson.setId(aamUser.getId());

            return userJson;
        } catch (NoRecordException ex) {
            throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_USER_DOES_NOT_EXISTS, HttpStatus.NOT_FOUND.value(), id));
        }
    }

    @Override
    @Transactional
    public void addUsers(UsersAddJson usersAddJson) {
        // One external lookup for all requested users; wrapping them in a set merges equal
        // entries.
        List<UserJson> userJsons = userManagementService.getUsers(new HashSet<>(usersAddJson.getUsers()));

        // Each requested entry is matched by both username and domain flag, so an entry the
        // service did not return gives an empty Optional and addUser skips it without error.
        usersAddJson.getUsers().stream().forEach(userShortJson -> {
            Optional<UserJson> userJsonOpt = userJsons.stream()
                    .filter(user -> user.getUsername().equals(userShortJson.getUsername()) && user.isDomain() == userShortJson.isDomain()).findFirst();

            addUser(userJsonOpt, usersAddJson.getRoles());
        });
    }

    /**
     * Attaches the given roles to a user: an existing local record gets only the roles it lacks,
     * otherwise a new user is created with all of them.
     */
    private void addUser(Optional<UserJson> userJsonOpt, List<RoleJson> roles) {
        if (userJsonOpt.isPresent()) {
            UserJson userJson = userJsonOpt.get();
            Optional<AamUser> aamUserOpt = aamUserDao.findUserByUsernameWithOrWithoutRoles(userJson.getUsername(), userJson.isDomain());

            if (aamUserOpt.isPresent()) {
                AamUser aamUser = aamUserOpt.get();

                // A null role map list means no mappings yet, so every role is mapped; otherwise
                // roles already mapped are skipped by role id, e.g. existing {1, 2} and requested
                // {2, 3} creates only 3.
                if (aamUser.getSecUser().getSecRoleMaps() == null) {
                    roles.forEach(roleJson -> RoleUtil.createSecRoleMap(roleJson.getId(), aamUser.getSecuserid(), USER, secRoleMapsDao));
                } else {
                    roles.stream()
                            .filter(roleJson -> aamUser.getSecUser().getSecRoleMaps().stream().noneMatch(secRoleMaps -> secRoleMaps.getRoleid().equals(roleJson.getId())))
                            .forEach(roleJson -> RoleUtil.createSecRoleMap(roleJson.getId(), aamUser.getSecuserid(), USER, secRoleMapsDao));
                }
            } else {
                // The requested roles travel to createNewAamUser inside userJson.
                userJson.setRoles(roles);

                UserUtil.createNewAamUser(userJson, secUsersDao, aamUserDao, secRoleMapsDao, userManagementService);
            }
        }
    }

    @Override
    public UserJson updateUser(Integer id, UserUpdateJson updateJson) {
        Optional<AamUser> aamUserOpt = aamUserDao.findUserByIdWithOrWithoutRoles(id);

        if (aamUserOpt.isPresent()) {
            AamUser aamUser = aamUserOpt.get();

            // With no current mappings every requested role is created and nothing is deleted.
            if (aamUser.getSecUser().getSecRoleMaps() == null || aamUser.getSecUser().getSecRoleMaps().isEmpty()) {
                updateJson.getRoles().forEach(roleJson -> RoleUtil.createSecRoleMap(roleJson.getId(), aamUser.getSecuserid(), USER, secRoleMapsDao));
            } else {
                List<SecRoleMaps> secRoleMaps = aamUser.getSecUser().getSecRoleMaps();
                // Example: current roles {1, 2}, requested {2, 3} gives toCreate [3] and toDelete
                // the mapping for role 1; an empty request deletes every mapping.
                List<RoleJson> toCreate = updateJson.getRoles().stream()
                        .filter(roleJson -> secRoleMaps.stream().noneMatch(maps -> maps.getRoleid().equals(roleJson.getId()))).toList();
                List<SecRoleMaps> toDelete = secRoleMaps.stream()
                        .filter(maps -> updateJson.getRoles().stream().noneMatch(role -> role.getId().equals(maps.getRoleid()))).toList();

                toCreate.forEach(roleJson -> RoleUtil.createSecRoleMap(roleJson.getId(), aamUser.getSecuserid(), USER, secRoleMapsDao));
                toDelete.forEach(maps -> secRoleMapsDao.delete(maps.getId()));
            }

            // The user is read again so the returned roles show the mappings just created and
            // deleted.
            return AAM_USER_TO_JSON.apply(aamUserDao.getUser(id));
        } else {
            throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_USER_DOES_NOT_EXISTS, HttpStatus.NOT_FOUND.value(), id));
        }
    }

    @Override
    public void deleteUser(Integer id) {
        try {
            // Existence is checked first so an unknown id becomes a not-found error before delete
            // runs.
            aamUserDao.getUser(id);
        } catch (NoRecordException ex) {
            throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_USER_DOES_NOT_EXISTS, HttpStatus.NOT_FOUND.value(), id));
        }

        aamUserDao.delete(id);
    }

    @Override
    @Transactional
    public void deleteUsers(List<Integer> ids) {
        // Ids are deleted in list order; the first unknown id throws and the remaining ids are not
        // processed.
        ids.forEach(this::deleteUser);
    }

    /**
     * Converts each mapping's role with SEC_ROLE_TO_JSON and orders the result by role id.
     */
    private static List<RoleJson> getUserRoles(AamUser aamUser) {
        return aamUser.getSecUser()
                .getSecRoleMaps()
                .stream()
                .map(secRoleMaps -> SEC_ROLE_TO_JSON.apply(secRoleMaps.getSecRole()))
                .sorted(Comparator.comparing(RoleJson::getId))
                .toList();
    }

    /**
     * Runs on the cron expression from the usermanagement.deletion.check.cron.interval property.
     */
    @Scheduled(cron = "${usermanagement.deletion.check.cron.interval}")
    public void removeDeleted() {
        List<AamUser> aamUsers = aamUserDao.listAll();
        AtomicInteger counter = new AtomicInteger();
        // The counter grows once per user, so index / 100 is the chunk key: 250 users give chunks
        // of 100, 100 and 50, in no fixed chunk order.
        Collection<List<AamUser>> data = aamUsers.stream()
                .collect(Collectors.groupingBy(it -> counter.getAndIncrement() / 100)).values(); // split into chunks of 100
        data.forEach(list -> {
            List<UserShortJson> chunk = list.stream().map(aamUser -> new UserShortJson(aamUser.getUsername(), aamUser.isIsdomain())).toList();
            // SIDs that the external service returns for this chunk's usernames and domain flags.
            List<String> sids = userManagementService.getUsers(new HashSet<>(chunk)).stream().map(UserJson::getSid).toList();
            // SIDs of the users of this chunk known to user management
            if (!sids.isEmpty()) {
                // When the service returns nothing for a chunk, no one in it is deleted, so an
                // empty reply cannot remove a whole chunk.
                list.forEach(user -> {
                    if (!sids.contains(user.getSid())) { // app has such user, but UM doesn't
                        aamUserDao.delete(user.getId());
                    }
                });
            }
        });
    }
}
