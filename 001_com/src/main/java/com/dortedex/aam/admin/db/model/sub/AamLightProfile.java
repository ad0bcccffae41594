/*
 * Light profile row exposing its stored type and pattern codes as enums through their dedicated
 * generated converters. Each getter converts the code to an enum on read, and each setter writes
 * the enum's code back.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamLightProfileBase;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamLightPattern;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamLightType;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamLightPatternConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamLightTypeConverter;

public class AamLightProfile extends AamLightProfileBase {

  public NetspkEAamLightType getTypeEnum() {
    return new NetspkEAamLightTypeConverter().convertToEntityAttribute(type);
  }

  /**
   * The parameter shadows the inherited field, so this.type is needed; a null enum throws a
   * NullPointerException, as in setPatternEnum.
   */
  public void setTypeEnum(NetspkEAamLightType type) {
    this.type = type.getCode();
  }

  public NetspkEAamLightPattern getPatternEnum() {
    return new NetspkEAamLightPatternConverter().convertToEntityAttribute(pattern);
  }

  public void setPatternEnum(NetspkEAamLightPattern pattern) {
    this.pattern = pattern.getCode();
  }
}
