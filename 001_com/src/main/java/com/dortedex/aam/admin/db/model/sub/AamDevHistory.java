/*
 * Device history entry that exposes its stored status and type codes as enums. It uses the
 * dedicated generated converters rather than the generic EnumConverterBase that the device classes
 * use.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevHistoryBase;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevHistoryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamDevHistoryTypeConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamStatusConverter;

public class AamDevHistory extends AamDevHistoryBase {

  public NetspkEAamStatus getStatusEnum() {
    return new NetspkEAamStatusConverter().convertToEntityAttribute(status);
  }

  /**
   * The parameter shadows the inherited field, hence this.status; only the code is stored, and a
   * null argument throws.
   */
  public void setStatusEnum(NetspkEAamStatus status) {
    this.status = status.getCode();
  }

  public NetspkEAamDevHistoryType getTypeEnum() {
    return new NetspkEAamDevHistoryTypeConverter().convertToEntityAttribute(type);
  }

  public void setTypeEnum(NetspkEAamDevHistoryType type) {
    this.type = type.getCode();
  }
}
