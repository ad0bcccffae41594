/*
 * Describes one volume control as a JSON object: its name, the zones, devices and content types it
 * covers, its offsets, its mute flags and its assigned accessories. Every field is NON_NULL, so
 * null fields are left out of serialized output. Bean Validation checks the name pattern, limits
 * minOffset and maxOffset to -100..100, and cascades into each zone and device entry. Three
 * private AssertTrue methods also check how the offsets are ordered. Each of them checks only
 * values present in this object and passes when a value it needs is null.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Pattern;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The JSON object for Volume Control element
 */
@Getter
@Setter
public class VolumeControlJson extends DirtyFieldJson {
  /**
   * Id of volume control.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Schema(example = "5", description = "Id of volume control. Readonly property.", accessMode = Schema.AccessMode.READ_ONLY)
  private String id;

  /**
   * Name of volume control.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Pattern(regexp = "^[^\\s]+(\\s+[^\\s]+)*$")
  @Schema(example = "Room 1 controller", description = "Name of volume control")
  private String name;

  /**
   * List of zones zone which controller control.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Schema(description = "List of physical zones which should be bind to volume control")
  @Valid
  private List<ZoneBriefJson> zones;

  /**
   * List of devices which controller control.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @ArraySchema( schema = @Schema( description = "List of devices which should be bind to volume control"))
  @Valid
  private List<DeviceShortJson> devices;

  /**
   * Content type which should control with this controller.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @ArraySchema( schema = @Schema( example = "MUSIC", description = "Content types which should be adjusted by the volume control"))
  private List<NetspkEAamSourceCategory> contentTypes;

  /**
   * Minimal offset of volume control.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Min(-100)
  @Max(100)
  @Schema(example = "-20000", description = "Min volume which can be set")
  private Integer minOffset;

  /**
   * Maximal offset of volume control.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Min(-100)
  @Max(100)
  @Schema(example = "20000", description = "Max volume which can be set")
  private Integer maxOffset;

  /**
   * Current offset of volume control.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Schema(example = "20000", description = "Actual volume which is set")
  private Integer currentOffset;

  /**
   * Default offset of volume control.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Schema(example = "20000", description = "Default volume which is set upon reset to default volume action")
  private Integer defaultOffset;

  /**
   * Current mute of volume control.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Schema(example = "FALSE", description = "Flag whether the controller is muted.")
  private Boolean mute;

  /**
   * Current ability to change mute of volume control.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Schema(example = "TRUE", description = "Flag whether the mute flag can be changed.")
  private Boolean muteEnable;

  /**
   * Assigned accessories to volume control.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Schema(description = "Assigned accessories. Can be uset also to assigna or unassign accessories.")
  private List<AccessoryShortJson> accessories;


  /**
   * Bean Validation reads this as the boolean property validMinMax and reports the message when it
   * returns false.
   */
  @AssertTrue(message = "MinOffset cannot be larger than MaxOffset")
  private boolean isValidMinMax(){
    // If either bound is missing, the rule is skipped, so an object that sends only maxOffset
    // passes this check.
    if((minOffset != null) && (maxOffset != null)){
      // Compares the unboxed values with the bounds inclusive: min -20 and max 30 passes, min 10
      // and max 10 passes, min 40 and max 30 fails.
      return minOffset  <=  maxOffset;
    }
    return true;
  }

  /**
   * currentOffset has no Min or Max of its own, so this range check is its only bound.
   */
  @AssertTrue(message = "CurrentOffset cannot be larger than MaxOffset or smaller "+
      "than MinOffset")
  private boolean isValidCurrent(){
    // All three values must be present; if currentOffset is set but maxOffset is null, the method
    // returns true and currentOffset goes unchecked.
    if((minOffset != null) && (currentOffset != null) && (maxOffset != null)){
      // Both ends are inclusive: with min -20 and max 30, a current value of -20 or 30 passes and
      // 31 fails.
      return (minOffset  <=  currentOffset) && (currentOffset  <=  maxOffset);
    }
    return true;
  }

  /**
   * Applies the same closed-range rule as isValidCurrent to defaultOffset, which also has no Min
   * or Max annotation.
   */
  @AssertTrue(message = "DefaultOffset cannot be larger than MaxOffset or smaller "+
      "than MinOffset")
  private boolean isValidDefault(){
    // The check is skipped when any of the three values is null.
    if((minOffset != null) && (defaultOffset != null) && (maxOffset != null)){
      // For example, min 0, max 50 and default 60 fails, while default 0 passes.
      return (minOffset  <=  defaultOffset) && (defaultOffset  <=  maxOffset);
    }
    return true;
  }

  /**
   * These constants mirror the field names one for one, so they must change together with the
   * fields.
   */
  public static final class Fields {
    public static final String id = "id";
    public static final String name = "name";
    public static final String zones = "zones";
    public static final String devices = "devices";
    public static final String contentTypes = "contentTypes";
    public static final String minOffset = "minOffset";
    public static final String maxOffset = "maxOffset";
    public static final String currentOffset = "currentOffset";
    public static final String defaultOffset = "defaultOffset";
    public static final String mute = "mute";
    public static final String muteEnable = "muteEnable";
    public static final String accessories = "accessories";
  }
}
