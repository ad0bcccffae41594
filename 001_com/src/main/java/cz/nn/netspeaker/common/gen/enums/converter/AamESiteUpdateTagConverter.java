/*
 * Auto-applied JPA converter for AamESiteUpdateTag attributes; it only supplies the enum class to
 * EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.AamESiteUpdateTag;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class AamESiteUpdateTagConverter extends EnumConverterBase<AamESiteUpdateTag> {

  public AamESiteUpdateTagConverter() {
    super(AamESiteUpdateTag.class);
  }
}
