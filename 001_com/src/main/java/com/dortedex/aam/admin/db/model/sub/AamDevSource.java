/*
 * Device source row with links to several content targets: RTP source, playlist, network media,
 * CCT user and source input. All of these resolve from the same propid, alongside category, text
 * profile, text source, owning device and property-source links. The type code is exposed as
 * NetspkEAamSourceType, and the text-enable flag gets the same code-to-enum handling.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevSourceBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.nnmapper.Assoc;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDevSource extends AamDevSourceBase {

  /**
   * Five associations here share propid=id, so one propid value is looked up in each target table;
   * nothing in this class ties it to a single target.
   */
  @Assoc(fkHere = "propid=id")
  protected AamRtpSource aamRtpSource;

  @Assoc(fkHere = "propid=id")
  protected AamPlaylist aamPlaylist;

  @Assoc(fkHere = "propid=id")
  protected MediaNetSource mediaNetSource;

  @Assoc(fkHere = "propid=id")
  protected CctUsers cctUser;

  @Assoc(fkThere = "sourceid=id")
  protected List<AamPropSource> aamPropSources;

  @Assoc(fkHere = "categoryid=id")
  protected AamCategory aamCategory;

  @Assoc(fkHere = "propid=id")
  protected AamDevSourceInput aamDevSourceInput;

  @Assoc(fkHere = "devid=id")
  protected AamDev aamDev;

  @Assoc(fkHere = "textprofileid=id")
  protected AamTextProfile aamTextProfile;

  @Assoc(fkHere = "textsourceid=id")
  protected AamTextSource aamTextSource;

  public NetspkEAamSourceType getTypeEnum() {
    return new EnumConverterBase<>(NetspkEAamSourceType.class).convertToEntityAttribute(type);
  }

  public void setTypeEnum(NetspkEAamSourceType typeEnum) {
    type = typeEnum.getCode();
  }

  /**
   * The getter and setter names differ (textEnabledEnum versus textEnableEnum), so bean
   * introspection sees two separate properties.
   */
  public NetspkEAamDefaultBool getTextEnabledEnum() {
    return new EnumConverterBase<>(NetspkEAamDefaultBool.class).convertToEntityAttribute(textenable);
  }

  /**
   * Stores the code of the given value; a null argument throws.
   */
  public void setTextEnableEnum(NetspkEAamDefaultBool textEnable) {
    textenable = textEnable.getCode();
  }
}
