/*
 * Reads, lists, updates and deletes accessories through the accessory DAO, and queues an identify
 * command as a maintenance record. Every read result passes through TO_JSON, which flattens an
 * accessory and its zone bindings into JSON. An update loads the entity, applies the changed
 * fields with UPDATE_DATA_TO_ENTITY, saves it and then loads it again before mapping. One bindings
 * list holds both the content destination and the volume control, told apart only by the bound
 * zone's type.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AccessoryJson;
import com.dortedex.aam.admin.api.json.VolumeControlShortJson;
import com.dortedex.aam.admin.api.json.ZoneShortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.accessories.AccessoryUpdateData;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;
import com.dortedex.aam.admin.error.AccessoryExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.util.AccessoryUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class AccessoryServiceImpl implements AccessoryService{
    private final AamDevAccessoryDao aamDevAccessoryDao;
    private final AamMaintenanceDao aamMaintenanceDao;

    public AccessoryServiceImpl(AamDevAccessoryDao aamDevAccessoryDao, AamMaintenanceDao aamMaintenanceDao) {
        this.aamDevAccessoryDao = aamDevAccessoryDao;
        this.aamMaintenanceDao = aamMaintenanceDao;
    }

    /**
     * Maps an accessory entity to JSON; the serial number is always null, and a missing state
     * leaves the status null.
     */
    private final static Function<AamDevAccessory, AccessoryJson> TO_JSON = devAccessory -> {
        final AccessoryJson accessoryJson = new AccessoryJson();
        accessoryJson.setId(devAccessory.getId());
        accessoryJson.setName(devAccessory.getName());
        accessoryJson.setStatus(devAccessory.getStat() != null ? devAccessory.getStat().getStateEnum() : null);
        accessoryJson.setType(devAccessory.getTypeEnum());
        accessoryJson.setSerialNumber(null);
        accessoryJson.setEnabled(devAccessory.isEnable());

        // Each binding is classified by its zone type: a CONTENT zone becomes the destination and
        // a VOLUME zone the volume control, with a later binding of the same type overwriting an
        // earlier one; other zone types are ignored.
        if (devAccessory.getZoneBinds() != null) {
            devAccessory.getZoneBinds().forEach(zoneBind -> {
                final AamZone zone = zoneBind.getZone();
                if (zone.getTypeEnum().equals(NetspkEAamZoneType.CONTENT)) {
                    final ZoneShortJson zoneShortJson = new ZoneShortJson();
                    zoneShortJson.setId(zone.getId());
                    zoneShortJson.setName(zone.getName());
                    zoneShortJson.setType(zone.getTypeEnum());
                    accessoryJson.setDestination(zoneShortJson);
                } else if (zone.getTypeEnum().equals(NetspkEAamZoneType.VOLUME)) {
                    accessoryJson.setVolumeControl(new VolumeControlShortJson(zone.getId(), zone.getName()));
                }
            });
        }

        accessoryJson.setAccessoryHostDevice(AccessoryUtil.extractHostDevice(devAccessory));

        return accessoryJson;
    };

    /**
     * Changes only fields flagged dirty, so fields absent from the request keep their values,
     * while a dirty field holding null clears that binding.
     */
    private final static BiConsumer<AamDevAccessory, AccessoryUpdateData> UPDATE_DATA_TO_ENTITY = (devAccessory, updateData) -> {
        if(updateData.isDirtyField("name")) {
            devAccessory.setName(updateData.getName());
        }

        // Both lists are created when missing so the stream and add calls below always have a list
        // to work on.
        if(devAccessory.getZoneBinds() == null) {
            devAccessory.setZoneBinds(new ArrayList<>());
        }

        if(devAccessory.getControls() == null) {
            devAccessory.setControls(new ArrayList<>());
        }

        // The first VOLUME binding is the volume control: a null id removes it, a non-null id
        // retargets it, and with no binding a non-null id adds one; for example, no binding plus
        // id 12 adds a binding from this accessory to zone 12.
        if(updateData.isDirtyField("volumeControlId")) {
            Optional<AamZoneAccessory> assignOpt = devAccessory.getZoneBinds().stream().filter(aamZoneAccessory ->
                    aamZoneAccessory.getZone().getTypeEnum().equals(NetspkEAamZoneType.VOLUME)).findFirst();
            if (assignOpt.isPresent()) {
                if (updateData.getVolumeControlId() == null) {
                    devAccessory.getZoneBinds().remove(assignOpt.get());
                } else {
                    // Only the zone id changes here; the attached zone object is left as it was,
                    // which is why update reloads the entity before mapping.
                    assignOpt.get().setZoneid(updateData.getVolumeControlId());
                }
            } else {
                if (updateData.getVolumeControlId() != null) {
                    AamZoneAccessory aamZoneAccessory = new AamZoneAccessory();
                    aamZoneAccessory.setAccessoryid(devAccessory.getId());
                    aamZoneAccessory.setZoneid(updateData.getVolumeControlId());
                    devAccessory.getZoneBinds().add(aamZoneAccessory);
                }
            }
        }

        if(updateData.isDirtyField("destinationId")) {
            // Binding checks skip entries without a zone object, such as a volume binding just
            // added above that so far carries only ids.
            Optional<AamZoneAccessory> assignOpt = devAccessory.getZoneBinds().stream().filter(aamZoneAccessory ->
                    aamZoneAccessory.getZone() != null && aamZoneAccessory.getZone().getTypeEnum().equals(NetspkEAamZoneType.CONTENT)).findFirst();
            if (assignOpt.isPresent()) {
                if (updateData.getDestinationId() == null) {
                    devAccessory.getZoneBinds().remove(assignOpt.get());
                } else {
                    assignOpt.get().setZoneid(updateData.getDestinationId());
                }
            } else {
                if (updateData.getDestinationId() != null) {
                    AamZoneAccessory aamZoneAccessory = new AamZoneAccessory();
                    aamZoneAccessory.setAccessoryid(devAccessory.getId());
                    aamZoneAccessory.setZoneid(updateData.getDestinationId());
                    devAccessory.getZoneBinds().add(aamZoneAccessory);
                }
            }
        }

        if(updateData.isDirtyField("enabled")) {
            devAccessory.setEnable(updateData.getEnabled());
        }
    };

    @Override
    public AccessoryJson getOne(int accessoryId) {
        final AamDevAccessory devAccessory;
        try {
            devAccessory = aamDevAccessoryDao.findById(accessoryId);
        } catch (NoRecordException e) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(AccessoryExceptionCodes.AXIS_AAM_ACCESSORY_NOT_FOUND, HttpStatus.NOT_FOUND.value(), accessoryId));
        }
        return TO_JSON.apply(devAccessory);
    }

    @Override
    public List<AccessoryJson> getAccessories(NetspkEAamAccessoryType[] types, Boolean assigned) {
        // Filtering by types and assignment is left to the DAO query; every match is mapped with
        // TO_JSON.
        return aamDevAccessoryDao.findAllByTypesAndAssigned(types, assigned).stream().map(TO_JSON).toList();
    }

    @Override
    public void delete(Integer accessoryId) {
        aamDevAccessoryDao.deleteById(accessoryId);
    }

    @Override
    public AccessoryJson update(Integer accessoryId, AccessoryUpdateData data) {
        // Unlike getOne, a missing id here is not translated, so whatever findById throws
        // propagates.
        final AamDevAccessory aamDevAccessory = aamDevAccessoryDao.findById(accessoryId);
        UPDATE_DATA_TO_ENTITY.accept(aamDevAccessory, data);
        aamDevAccessoryDao.save(aamDevAccessory);

        // Reloading after save lets TO_JSON read zone objects for bindings that were created or
        // retargeted with ids only.
        return TO_JSON.apply(aamDevAccessoryDao.findById(accessoryId));
    }

    @Override
    public void identifyAccessory(Integer accessoryId, Integer duration) {
        AamMaintenance aamMaintenance = new AamMaintenance();
        aamMaintenance.setCommand(NetspkEAamCommand.IDENTIFY_ACCESSORY.getCode());
        aamMaintenance.setState(NetspkEAamCommandState.RUN.getCode());
        aamMaintenance.setInt1(accessoryId);
        aamMaintenance.setRemove(true);
        aamMaintenance.setInt2(Objects.requireNonNullElse(duration, 5));
        aamMaintenanceDao.create(aamMaintenance);
    }
}
