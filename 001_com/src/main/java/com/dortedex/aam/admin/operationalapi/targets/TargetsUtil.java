/*
 * Static conversions turn zone, device, sink and source entities into Targets and TargetSource
 * entries. dev2Target first calls sink2Target for the id, the type and the RTP stream status. It
 * then overlays the device name and, for non-RTP sinks, the device status and enabled flag, plus
 * the device's input sources. Child references are built as a TargetType prefix plus a table id,
 * the same form that TargetsService.findTarget parses.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.orm.dao.AamStreamDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSinkType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStreamType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.ArrayList;
import java.util.List;

public class TargetsUtil {
    /**
     * With a null device the sink-only result is returned, with an empty sources list. A non-null
     * device name replaces the sink name. RTP sinks keep the status and enabled values set by
     * sink2Target.
     */
    public static Targets dev2Target(Targets target, AamDev device, AamDevSink sink, AamStreamDao aamStreamDao) {
        target = sink2Target(target, sink, device, aamStreamDao);
        if (device == null) {
            return target;
        }
        if (device.getName() != null) {
            target.setNiceName(device.getName());
        }
        if(sink.getType() != NetspkEAamSinkType.RTP.getCode()) {
            target.setStatus(status2String(extractStatus(device)));
            target.setEnabled(device.getEnable());
        }
        // Only INPUT sources are listed; if the device's source list is null, the empty list from
        // sink2Target stays.
        if (device.getDevSources() != null) {
            target.setSources(
                    device.getDevSources().stream()
                            .filter(source -> source.getTypeEnum() == NetspkEAamSourceType.INPUT)
                            .map(TargetsUtil::devSrc2Target).toList());
        }
        return target;
    }

    public static Targets sink2Target(Targets target, AamDevSink sink, AamDev device, AamStreamDao aamStreamDao) {
        // The nice name is the sink name, or an empty string when the sink has none.
        String nicename = "";
        if (sink.getName() != null) {
            if (nicename.length() > 0) {
                nicename += " - ";
            }
            nicename += sink.getName();
        }
        if (target == null) {
            target = new Targets();
        }
        target.setId(TargetType.DEVICE.getPrefix() + sink.getId());
        target.setNiceName(nicename);
        // An RTP sink becomes "outputStream", with its status read from the RTP stream row that
        // has the sink's id. A STREAMING code gives "playing", any other status gives "online",
        // and no row or a null status gives null. Enabled comes from the sink's prop if set
        // (non-zero means true), otherwise from the device.
        if (sink.getType() != null && sink.getType() == NetspkEAamSinkType.RTP.getCode()) {
            target.setType("outputStream");
            var streamOpt = aamStreamDao.getByStreamidAndStreamtype(sink.getId(), NetspkEAamStreamType.RTP.getCode());
            if(streamOpt.isPresent() && streamOpt.get().getStatus() != null) {
                if(NetspkEAamSourceStatus.STREAMING.getCode() == streamOpt.get().getStatus()) {
                    target.setStatus("playing");
                } else {
                    target.setStatus("online");
                }

            } else {
                target.setStatus(null);
            }
            if (sink.getAamProp() != null && sink.getAamProp().getEnable() != null) {
                target.setEnabled(sink.getAamProp().getEnable() != 0);
            } else {
                if (device != null) {
                    target.setEnabled(device.getEnable());
                }
            }
        } else {
            target.setType("device");
        }
        // Sources are always reset here, so a Targets object passed in loses any sources it had.
        target.setSources(new ArrayList<>());
        return target;
    }



    private static TargetSource devSrc2Target(AamDevSource source) {
        TargetSource ts = new TargetSource();
        ts.setId(TargetType.DEVICE_SOURCE.getPrefix() + source.getId());
        ts.setName(source.getName());
        ts.setEnabled(source.getEnable());
        return ts;
    }

    /**
     * Starts from the device's own status. For example, a SYNCHRONIZED device whose second sink
     * has a stat with a source id set is returned as STREAMING.
     */
    private static NetspkEAamStatus extractStatus(AamDev aamDev) {
        NetspkEAamStatus result = aamDev.getStatusEnum();
        if (aamDev.getDevSinks() != null) {
            List<AamDevSink> devSinks = aamDev.getDevSinks();

            // a synchronized device with any sink bound to a source counts as streaming
            for (AamDevSink aamDevSink : devSinks) {
                if (result.equals(NetspkEAamStatus.SYNCHRONIZED)) {
                    if (aamDevSink.getAamDevSinkStat() != null && aamDevSink.getAamDevSinkStat().getSourceid() != null) {
                        result = NetspkEAamStatus.STREAMING;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Any status without a mapping is shown as "error: " followed by the enum's string form.
     */
    private static String status2String(NetspkEAamStatus status) {
        String s;
        switch (status) {
            case UNMANAGED:
                s = "unmanaged";
                break;
            case SYNCHRONIZED:
                s = "online";
                break;
            case OFFLINE:
                s = "offline";
                break;
            case STREAMING:
                s = "playing";
                break;
            default:
                s = "error: " + status;
                break;
        }
        return s;
    }

    /**
     * A physical zone with no name is shown as "All zones". Any type other than physical is
     * reported as "destination". Enabled is set only to true, when the prop's enable is non-zero.
     */
    public static Targets zone2Target(Targets target, AamZone zone) {
        if (target == null) {
            target = new Targets();
        }
        target.setId(TargetType.ZONE.getPrefix() + zone.getId());
        if (zone.getTypeEnum() == NetspkEAamZoneType.PHYSICAL && zone.getName() == null) {
            target.setNiceName("All zones");
        } else {
            target.setNiceName(zone.getName());
        }
        target.setType(zone.getTypeEnum() == NetspkEAamZoneType.PHYSICAL ? "physicalZone" : "destination");
        if (zone.getAamProp() != null && zone.getAamProp().getEnable() != null && zone.getAamProp().getEnable() != 0) {
            target.setEnabled(true);
        }
        // The children list is always set and never null. It holds bound child zones first, then
        // the zone's sinks as device ids, and is empty when the zone has neither.
        List<String> children = new ArrayList<>();
        target.setChildren(children);
        if (zone.getZoneBinds() != null && !zone.getZoneBinds().isEmpty()) {
            List<String> list = zone.getZoneBinds().stream().map(zoneBind -> TargetType.ZONE.getPrefix() + zoneBind.getChildid()).toList();
            children.addAll(list);
        }
        if (zone.getZoneSinks() != null) {
            List<String> list = zone.getZoneSinks().stream().map(zoneSink -> TargetType.DEVICE.getPrefix() + zoneSink.getSinkid()).toList();
            children.addAll(list);
        }
        return target;
    }
}
