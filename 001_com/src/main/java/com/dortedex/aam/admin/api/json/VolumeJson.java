package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.Getter;
import lombok.Setter;

/**
 * Json of Volume settings for content type
 */
@Getter
@Setter
public class VolumeJson extends DirtyFieldJson
{
   /**
    * Gain offset set to category played in site from Media Source.
    */
   @Min(-100)
   @Max(0)
   @Schema(example = "-50", description = "Set the gainOffset value in range -100 to 0 to site.")
   private Integer gainOffset;
   /**
    * Mode whether category is muted at the moment from Media Source.
    */
   @Schema(example = "TRUE", description = "Return whether category is muted, possible values: DEFAULT, FALSE, TRUE")
   private NetspkEAamDefaultBool muted;

   public static final class Fields {
      public static final String gainOffset = "gainOffset";
      public static final String muted = "muted";
   }
}
