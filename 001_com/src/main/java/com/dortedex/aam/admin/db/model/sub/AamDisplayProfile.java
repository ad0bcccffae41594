/*
 * Display profile row that exposes its stored language code as a NetspkEAamDisplayLang.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDisplayProfileBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDisplayLang;

public class AamDisplayProfile extends AamDisplayProfileBase {

  public NetspkEAamDisplayLang getLanguageEnum() {
    return new EnumConverterBase<>(NetspkEAamDisplayLang.class).convertToEntityAttribute(language);
  }

  /**
   * Unlike most enum setters in this package, a null enum is accepted and clears the stored
   * language to null.
   */
  public void setLanguageEnum(NetspkEAamDisplayLang languageEnum) {
    language = languageEnum == null ? null : languageEnum.getCode();
  }
}
