/*
 * Auto-applied JPA converter for AamEZoneUpdateTag attributes; all conversion work is inherited
 * from EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.AamEZoneUpdateTag;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class AamEZoneUpdateTagConverter extends EnumConverterBase<AamEZoneUpdateTag> {

  public AamEZoneUpdateTagConverter() {
    super(AamEZoneUpdateTag.class);
  }
}
