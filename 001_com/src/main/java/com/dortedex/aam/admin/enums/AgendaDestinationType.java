/*
 * Classifies a zone as an agenda destination type. Physical and content zones map directly from
 * the zone type. Paging zones are reloaded and refined into shortcut, file, call or speak.
 * DEV_SINK is never returned by these methods.
 */
package com.dortedex.aam.admin.enums;

import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.util.AamTemporaryUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneSubtype;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.Optional;

public enum AgendaDestinationType {
    PHYSICAL,
    CONTENT,
    DEV_SINK,
    PAGING_SPEAK,
    PAGING_CALL,
    PAGING_FILE,
    PAGING_SHORTCUT;

    /**
     * Returns null for a null zone and for any zone type other than PHYSICAL, CONTENT,
     * WEB_AUDIO_SESSION or PAGING. Only the PAGING branch uses the two DAOs.
     */
    public static AgendaDestinationType getByZone(AamZone aamZone, AamZoneDao aamZoneDao, AamTemporaryDao aamTemporaryDao) {
        if(aamZone != null ) {
            if(aamZone.getTypeEnum().equals(NetspkEAamZoneType.PHYSICAL)) {
                return AgendaDestinationType.PHYSICAL;
            }
            // WEB_AUDIO_SESSION zones are grouped under CONTENT rather than getting a type of
            // their own.
            if(aamZone.getTypeEnum().equals(NetspkEAamZoneType.CONTENT) || aamZone.getTypeEnum().equals(NetspkEAamZoneType.WEB_AUDIO_SESSION)){
                return AgendaDestinationType.CONTENT;
            }
            if(aamZone.getTypeEnum().equals(NetspkEAamZoneType.PAGING)){
                return getTypeForPaging(aamZone.getId(), aamZoneDao, aamTemporaryDao);
            }
        }
        return null;
    }

    private static AgendaDestinationType getTypeForPaging(Integer zoneId, AamZoneDao aamZoneDao, AamTemporaryDao aamTemporaryDao) {
        // Reloads the zone by id, restricted to the PAGING type, so the checks below use the
        // stored state rather than the caller's object. If no such zone is found, the result is
        // null.
        Optional<AamZone> aamZoneOpt = aamZoneDao.findByIdAndType(zoneId, NetspkEAamZoneType.PAGING, true);
        if(aamZoneOpt.isPresent()){
            AamZone aamZone = aamZoneOpt.get();
            // a non-temporary paging zone is a stored shortcut
            if(!AamTemporaryUtil.isZoneTemporary(aamZone, aamTemporaryDao)){
                return AgendaDestinationType.PAGING_SHORTCUT;
            }
            // The source check comes before the subtype check. A temporary two-way zone whose
            // source is a PLAYLIST therefore yields PAGING_FILE, not PAGING_CALL.
            if(aamZone.getAamProp().getAamPropSource() != null) {
                AamDevSource aamDevSource = aamZone.getAamProp().getAamPropSource().getSource();
                if (aamDevSource.getTypeEnum().equals(NetspkEAamSourceType.PLAYLIST)) {
                    return AgendaDestinationType.PAGING_FILE;
                }
            }
            // Any subtype other than PAGING_TWOWAY falls back to PAGING_SPEAK.
            return aamZone.getSubTypeEnum().equals(NetspkEAamZoneSubtype.PAGING_TWOWAY) ? AgendaDestinationType.PAGING_CALL : AgendaDestinationType.PAGING_SPEAK;
        }

        return null;
    }
}
