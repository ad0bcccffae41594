/*
 * JPA converter, auto-applied to every entity attribute of type AamEDevSourceUpdateTag, that
 * inherits its whole conversion logic from EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.AamEDevSourceUpdateTag;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class AamEDevSourceUpdateTagConverter extends EnumConverterBase<AamEDevSourceUpdateTag> {

  public AamEDevSourceUpdateTagConverter() {
    super(AamEDevSourceUpdateTag.class);
  }
}
