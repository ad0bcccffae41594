/*
 * Creates and queries temporary-object records through the DAOs that callers pass in.
 * createAamTemporary stores a record tagged with an object type and id, and the two checks look
 * such records up by object id and a list of type codes. The helpers are static and share only the
 * DEV_SOURCE_TYPES list.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamTemporary;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfActiveInstances;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.util.usermanagement.OauthPermissionUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;

import java.util.List;
import java.util.Optional;

public class AamTemporaryUtil {

    /**
     * Holds both type codes under which a device source can be marked temporary, and
     * isTemporarySource accepts either.
     */
    public static final List<Integer> DEV_SOURCE_TYPES = List.of(NetspkEAamTemporaryType.DEV_SOURCE.getCode(), NetspkEAamTemporaryType.DEV_SOURCE_REF.getCode());
    private AamTemporaryUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Attaches each record to the private leader site. Owner and node ids are set only when a
     * logged-in user or an active instance is found; otherwise they stay unset when the record is
     * saved.
     */
    public static void createAamTemporary(NetspkEAamTemporaryType objType, int objId, AamSiteDao aamSiteDao, AamTemporaryDao aamTemporaryDao, AamUserDao aamUserDao, DbItfActiveInstancesDao dbItfActiveInstancesDao) {
        AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
        AamTemporary aamTemporary = new AamTemporary();
        aamTemporary.setObjectTypeEnum(objType);
        aamTemporary.setObjectid(objId);
        aamTemporary.setSiteid(aamSite.getId());

        Optional<AamUser> aamUserOptional = OauthPermissionUtil.getLoggedUser(aamUserDao, true);
        aamUserOptional.ifPresent(aamUser -> aamTemporary.setOwnerid(aamUser.getSecuserid()));

        Optional<DbItfActiveInstances> activeInstancesOptional = dbItfActiveInstancesDao.getActiveInstance();
        activeInstancesOptional.ifPresent(dbItfActiveInstances -> aamTemporary.setNodeid(dbItfActiveInstances.getId()));

        aamTemporaryDao.save(aamTemporary);
    }

    /**
     * Returns true only when the source is a PLAYLIST, has a non-null propid and has a temporary
     * record under either dev-source type code. The lookup runs before the other checks, so the
     * DAO is queried on every call.
     */
    public static boolean isTemporarySource(AamDevSource aamDevSource, AamTemporaryDao aamTemporaryDao) {
        Optional<AamTemporary> aamTemporaryOptional = aamTemporaryDao.findByObjectIdAndTypes(aamDevSource.getId(), AamTemporaryUtil.DEV_SOURCE_TYPES);
        return aamDevSource.getTypeEnum().equals(NetspkEAamSourceType.PLAYLIST) && aamTemporaryOptional.isPresent() && aamDevSource.getPropid() != null;
    }

    /**
     * Matches only records with the ZONE type code, so a record for the same id under another type
     * does not count.
     */
    public static boolean isZoneTemporary(AamZone aamZone, AamTemporaryDao aamTemporaryDao) {
        Optional<AamTemporary> aamTemporaryOptional = aamTemporaryDao.findByObjectIdAndTypes(aamZone.getId(), List.of(NetspkEAamTemporaryType.ZONE.getCode()));
        return aamTemporaryOptional.isPresent();
    }
}
