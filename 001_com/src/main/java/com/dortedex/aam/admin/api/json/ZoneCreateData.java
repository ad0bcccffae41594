package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.validation.annotation.ZoneExists;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * class representing JSON object for a zone group
 */
@Getter
@Setter
@EqualsAndHashCode
public class ZoneCreateData extends DirtyFieldJson
{
   /**
    * name
    */
   @Schema(example =  "Zone A")
   @NotNull
   @Pattern(regexp = "^[^\\s]+(\\s+[^\\s]+)*$")
   String name;

   /**
    * type of zone
    */
   NetspkEAamZoneType type;
   
   /**
    * parent zone id
    */
   @Schema(example =  "1")
   @ZoneExists(required = false, rootZonePossible = true)
   Integer parentZoneId;
   
   /**
    * flag to identify whether multicast should be turned on for this zone.
    */
   NetspkEAamDefaultBool hasMulticast;
   
   public static final class Fields {
      public static final String name = "name";
      public static final String type = "type";
      public static final String parentZoneId = "parentZoneId";
      public static final String hasMulticast = "hasMulticast";
   };
}
