package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserCustomization extends DirtyFieldJson {
   /**
    * Language code for current user.
    * This is an ISO 631-1 standard language codes.
    */
   @Schema(description = "ISO 631-1 language for current user")
   private String language;

   /**
    * The constant's value must match the field name exactly; rename both together.
    */
   public static final class Fields {
      public static final String language = "language";
   }
}
