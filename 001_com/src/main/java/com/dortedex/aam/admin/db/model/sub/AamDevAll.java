/*
 * Flat device view on a controller-side base class, carrying plain lists of sinks, sources and
 * accessories plus a display. It has no @Assoc mappings, so whoever builds it must fill these
 * fields. Its stored type, status, power, PTP and sync codes each get an enum getter built on
 * EnumConverterBase. Every one of them except sync also gets a setter that writes the enum's code
 * back.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.apiweb.v1.controller.device.AamDevAllBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetEPtpStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPowerStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSyncStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDevAll extends AamDevAllBase {

  /**
   * Null until assigned, unlike AamDev's lists, which start out empty.
   */
  protected List<AamDevSink> devSinks;

  protected AamDevDisplay aamDevDisplay;

  protected List<AamDevAccessory> accessories;

  protected List<AamDevSource> devSources;

  public NetspkEAamDevType getTypeEnum() {
    return new EnumConverterBase<>(NetspkEAamDevType.class).convertToEntityAttribute(type);
  }

  public void setTypeEnum(NetspkEAamDevType typeEnum) {
    type = typeEnum.getCode();
  }

  /**
   * Reads this object's own status code, so unlike AamDev there is no OFFLINE fallback when
   * discovery data is absent.
   */
  public NetspkEAamStatus getStatusEnum() {
    return new EnumConverterBase<>(NetspkEAamStatus.class).convertToEntityAttribute(status);
  }

  /**
   * Throws NullPointerException on a null enum, as do the other enum setters in this class.
   */
  public void setStatusEnum(NetspkEAamStatus statusEnum) {
    status = statusEnum.getCode();
  }

  public NetspkEAamPowerStatus getPowerStatusEnum() {
    return new EnumConverterBase<>(NetspkEAamPowerStatus.class).convertToEntityAttribute(powerStatus);
  }

  public void setPowerStatusEnum(NetspkEAamPowerStatus statusEnum) {
    powerStatus = statusEnum.getCode();
  }

  public NetEPtpStatus getPtpStatusEnum() {
    return new EnumConverterBase<>(NetEPtpStatus.class).convertToEntityAttribute(ptpStatus);
  }

  public void setPtpStatusEnum(NetEPtpStatus statusEnum) {
    ptpStatus = statusEnum.getCode();
  }

  /**
   * Sync state has no enum setter here.
   */
  public NetspkEAamSyncStatus getSyncStatusEnum() {
    return new EnumConverterBase<>(NetspkEAamSyncStatus.class).convertToEntityAttribute(syncstatus);
  }
}
