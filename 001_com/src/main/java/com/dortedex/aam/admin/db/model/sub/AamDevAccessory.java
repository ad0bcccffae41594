/*
 * Row bean of aam_dev_accessory with nnmapper associations. The accessory links up to its device,
 * through its own devid, and down to its controls, zone bindings and state, through rows that
 * carry accessoryid. A getter turns the type code into NetspkEAamAccessoryType.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;
import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_dev_accessory: an accessory (e.g. a volume knob or the key pad of a SIP microphone)
 * attached to a device.
 */
@Getter
@Setter
@ToString
public class AamDevAccessory {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer devid;

    /**
     * An endpoint id stored on the accessory.
     */
    protected Integer endpointid;

    protected Integer type;

    protected String name;

    protected boolean enable;

    /**
     * fkHere: the device is loaded through this row's devid.
     */
    @Assoc(fkHere = "devid")
    private AamDev aamDev;

    /**
     * fkThere: collects every aam_dev_accessory_control row whose accessoryid equals this id.
     */
    @Assoc(fkThere = "accessoryid")
    private List<AamDevAccessoryControl> controls;

    /**
     * fkThere: collects the zone binding rows that point here by accessoryid.
     */
    @Assoc(fkThere = "accessoryid")
    private List<AamZoneAccessory> zoneBinds;

    /**
     * fkThere again, but held as a single object, so one state row per accessory is expected.
     */
    @Assoc(fkThere = "accessoryid")
    private AamDevAccessoryStat stat;

    /**
     * There is only a getter for the enum; type is written through its plain setter as a raw code.
     */
    public NetspkEAamAccessoryType getTypeEnum() {
        return new EnumConverterBase<>(NetspkEAamAccessoryType.class).convertToEntityAttribute(type);
    }
}
