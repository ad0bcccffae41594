/*
 * Queues a control command for the paging source of a zone. It creates a maintenance row in the
 * RUN state with the remove flag set. The command code, the zone's prop source id and, when known,
 * the logged user's security id go into the three integer slots.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.util.usermanagement.OauthPermissionUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionCommand;

import java.util.Optional;

public class MaintenanceUtil {

    private MaintenanceUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static void runPropSourceSessionCommand(AamZone pagingZone, NetspkEAamSessionCommand command,
                                                   AamMaintenanceDao aamMaintenanceDao, AamUserDao aamUserDao) {
        AamMaintenance aamMaintenance = new AamMaintenance();
        aamMaintenance.setCommand(NetspkEAamCommand.CONTROL_PROP_SOURCE_SESSION.getCode());
        aamMaintenance.setState(NetspkEAamCommandState.RUN.getCode());
        aamMaintenance.setRemove(true);
        // The integer slots carry the payload: int1 holds the session command code, int2 the prop
        // source id, and int3 the requesting user.
        aamMaintenance.setInt1(command.getCode());
        // The zone needs a prop with a prop source; a missing link throws a NullPointerException
        // here, before anything is created.
        aamMaintenance.setInt2(pagingZone.getAamProp().getAamPropSource().getId());
        Optional<AamUser> aamUserOptional = OauthPermissionUtil.getLoggedUser(aamUserDao, true);
        // With no logged user, int3 stays unset and the row is still created.
        aamUserOptional.ifPresent(aamUser -> aamMaintenance.setInt3(aamUser.getSecuserid()));
        aamMaintenanceDao.create(aamMaintenance);
    }


}
