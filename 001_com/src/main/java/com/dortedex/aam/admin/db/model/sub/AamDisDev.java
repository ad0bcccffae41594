/*
 * Discovered device record, linked to a configured device by stringid. It exposes its stored type,
 * status, power and PTP codes as enums through EnumConverterBase. AamDev derives its reported
 * status from this class's getStatusEnum, so the status code stored here drives what a configured
 * device shows.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDisDevBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetEPtpStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPowerStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDisDev extends AamDisDevBase {

  /**
   * Mapped on stringid, the same column AamDev uses to find this record.
   */
  @Assoc("stringid")
  private AamDev aamDev;

  public NetspkEAamDevType getTypeEnum() {
    return new EnumConverterBase<>(NetspkEAamDevType.class).convertToEntityAttribute(type);
  }

  public void setTypeEnum(NetspkEAamDevType typeEnum) {
    type = typeEnum.getCode();
  }

  public NetspkEAamStatus getStatusEnum() {
    return new EnumConverterBase<>(NetspkEAamStatus.class).convertToEntityAttribute(status);
  }

  public void setStatusEnum(NetspkEAamStatus statusEnum) {
    status = statusEnum.getCode();
  }

  /**
   * Power status can only be read here, since there is no enum setter for powerstatus.
   */
  public NetspkEAamPowerStatus getPowerStatusEnum() {
    return new EnumConverterBase<>(NetspkEAamPowerStatus.class).convertToEntityAttribute(powerstatus);
  }

  public NetEPtpStatus getPtpStatusEnum() {
    return new EnumConverterBase<>(NetEPtpStatus.class).convertToEntityAttribute(ptpstatus);
  }

  public void setPtpStatusEnum(NetEPtpStatus statusEnum) {
    ptpstatus = statusEnum.getCode();
  }
}
