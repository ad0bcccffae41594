/*
 * Extends the generated device row with its related records, loaded through @Assoc mappings:
 * sinks, sources, accessories, a discovered-device record, a SIP user, screening stats and a
 * display. It also exposes the stored type code as an enum. The reported status is taken from the
 * linked discovered record, so it depends on aamDisDev having been loaded.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDev extends AamDevBase {

  @Assoc(fkThere = "devid=id")
  protected List<AamDevSink> devSinks = new ArrayList<>();

  /**
   * Matched on stringid on both sides, whereas the lists here match devid on the other side
   * against this row's id.
   */
  @Assoc(fkThere = "stringid=stringid")
  protected AamDisDev aamDisDev;

  @Assoc(fkThere = "devid=id")
  protected List<AamDevSource> devSources = new ArrayList<>();

  @Assoc(fkHere = "sipuserid")
  protected SipStackUsers sipStackUser;

  @Assoc(fkThere = "devid=id")
  protected List<AamDevAccessory> devAccessories = new ArrayList<>();

  @Assoc(fkThere = "devid=id")
  protected AamDevScreeningStat aamDevScreeningStat;

  @Assoc(fkHere = "id=devid")
  protected AamDevDisplay aamDevDisplay;

  /**
   * Builds a fresh converter on each call and maps the stored type code back to its enum constant.
   */
  public NetspkEAamDevType getTypeEnum() {
    return new EnumConverterBase<>(NetspkEAamDevType.class).convertToEntityAttribute(type);
  }

  /**
   * Stores only the enum's code, and a null argument throws a NullPointerException.
   */
  public void setTypeEnum(NetspkEAamDevType typeEnum) {
    type = typeEnum.getCode();
  }

  public NetspkEAamStatus getStatusEnum() {
    // a device without a discovered counterpart is reported as offline
    if (aamDisDev == null) {
      return NetspkEAamStatus.OFFLINE;
    }
    // Delegates to the discovered record, which converts its own status code.
    return aamDisDev.getStatusEnum();
  }
}
