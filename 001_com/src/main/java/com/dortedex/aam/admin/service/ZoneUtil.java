/*
 * Decides whether a zone source row may be removed: it may when no accessory control and no
 * scheduler refers to it, and a zone and source with no row at all count as removable. The caller
 * passes in the DAOs, since the class holds no state and cannot be instantiated.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;

import java.util.List;
import java.util.Optional;

/**
 * Rules for removing zone sources (aam_prop_source rows). Not to be confused with util.ZoneUtil,
 * which builds zone paths.
 */
public class ZoneUtil {

    /**
     * Throws, so even reflection cannot create an instance.
     */
    private ZoneUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * True when the source has no assignment to the zone, or its assignment may be deleted.
     */
    public static boolean zoneSourceCanBeDeleted(int zoneId, int sourceId, AamPropSourceDao aamPropSourceDao,
                                                 AamDevAccessoryControlDao aamDevAccessoryControlDao, DbItfSchedulersDao dbItfSchedulersDao) {
        Optional<AamPropSource> propSource = aamPropSourceDao.findByZoneAndSource(zoneId, sourceId);
        return propSource.isEmpty()
                || zoneSourceCanBeDeleted(propSource.get().getId(), aamDevAccessoryControlDao, dbItfSchedulersDao);
    }

    /**
     * True when neither an accessory control nor a scheduler uses the zone source.
     */
    public static boolean zoneSourceCanBeDeleted(int propSourceId, AamDevAccessoryControlDao aamDevAccessoryControlDao,
                                                 DbItfSchedulersDao dbItfSchedulersDao) {
        List<AamDevAccessoryControl> controls = aamDevAccessoryControlDao.loadByPropSourceId(propSourceId);
        // A null list counts as empty, and controls are checked first, so the scheduler query runs
        // only when no control uses the zone source.
        if (controls != null && !controls.isEmpty()) {
            return false;
        }
        List<DbItfSchedulers> schedulers = dbItfSchedulersDao.loadByPropSourceId(propSourceId);
        return schedulers == null || schedulers.isEmpty();
    }
}
