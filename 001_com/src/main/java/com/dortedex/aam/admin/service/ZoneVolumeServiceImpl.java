/*
 * Reads and writes per-category volume settings of audio zones. listVolumes walks from a zone's
 * property row up through parent zones to the private leader site, turning each property into JSON
 * through prop2json and transformAndAdd, so the first entry holds the zone's own values and the
 * rest hold its ancestors, nearest first. updateCurrentVolume and updateVolume read that view,
 * validate the request and compare it with the current values, and only when something changes do
 * they load or create the category row via preparePropCategory and save it. Gains are stored
 * multiplied by 1000, with Integer.MIN_VALUE and Integer.MAX_VALUE meaning no minimum or maximum
 * limit; reading divides by 1000 and maps those two values back to null.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.CategoryVolumeJson;
import com.dortedex.aam.admin.api.json.ResetVolumeJson;
import com.dortedex.aam.admin.api.json.ZoneVolumesJson;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamPropCategoryStat;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.error.ZoneExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.ZoneVolumeDao;
import com.dortedex.aam.admin.util.VolumeUtils;

import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.validation.Validator;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamDefaultBoolConverter;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
@RequiredArgsConstructor
@Slf4j
public class ZoneVolumeServiceImpl implements ZoneVolumeService {

  /**
   * Used only by the recursive branch of resetCurrentVolume.
   */
  private final ZoneVolumeDao volumeDao;
  private final AamPropDao aamPropDao;
  /**
   * Supplies the private leader site, which ends the parent walk in listVolumes.
   */
  private final AamSiteDao aamSiteDao;
  private final AamZoneDao zoneDao;
  private final AamPropCategoryDao aamPropCategoryDao;
  /**
   * Maps a source category's type code to the category row id that property-category rows refer
   * to.
   */
  private final AamCategoryDao aamCategoryDao;

  /**
   * Repeatable read keeps the rows read during the parent walk stable for the rest of the
   * transaction.
   */
  @Transactional(readOnly = true, isolation = Isolation.REPEATABLE_READ)
  @Override
  public ZoneVolumesJson listVolumes(int zoneId) {
    // Throws 404 before any lookup unless the id is a PHYSICAL or VOLUME zone.
    checkPhysicalZoneOrVolume(zoneId);
    var volumeList = new ArrayList<ZoneVolumesJson>(11);
    // Holds the object id of the next property to load, or -1 to mean "load the leader site's
    // property instead".
    int id = zoneId;

    // The walk stops after at most 12 entries, even if the parent links never reach a stop case.
    for (int i = 0; i < 12; i++) {
      AamProp aamProp;

      if (id != -1) {
        aamProp = this.aamPropDao.findByObjectIdAndObjectType(id, NetspkEAamPropType.ZONE.getCode()).orElse(null);
      } else {
        aamProp = this.aamPropDao.findByObjectIdAndObjectType(aamSiteDao.getPrivateLeaderSite().getId(),
                                                              NetspkEAamPropType.SITE.getCode()).orElse(null);
      }

      // A missing property ends the walk, keeping whatever entries were collected so far; if it is
      // the zone's own property, the list stays empty and the request fails further down.
      if (aamProp == null) {
        log.warn("Not found prop for zoneId: " + zoneId);
        break;
      }

      AamSite site = null;
      AamZone zone = null;

      if (aamProp.getNetspkEAamPropType() == NetspkEAamPropType.SITE) {
        site = aamSiteDao.getAamSite(aamProp.getObjectid());
      }

      if (aamProp.getNetspkEAamPropType() == NetspkEAamPropType.ZONE) {
        zone = zoneDao.getAamZone(aamProp.getObjectid());
      }

      volumeList.add(prop2json(aamProp, zone, site));

      // Without a stat row there is no parent link to follow, so the current entry is the last
      // one.
      if (aamProp.getAamPropStat() == null) {
        break;
      }
      // A SITE or UNKNOWN parent sends the next iteration to the leader site's property; a ZONE
      // parent with an id is resolved through its property row to the zone's object id; anything
      // else ends the walk.
      if (aamProp.getAamPropStat().getParenttype() == NetspkEAamPropType.SITE.getCode() ||
          aamProp.getAamPropStat().getParenttype() == NetspkEAamPropType.UNKNOWN.getCode()) {
        id = -1;
      } else if (aamProp.getAamPropStat().getParenttype() == NetspkEAamPropType.ZONE.getCode() &&
                 aamProp.getAamPropStat().getParentid() != null) {
        var aamPropParent = this.aamPropDao.loadPropById(aamProp.getAamPropStat().getParentid());
        id = aamPropParent.getObjectid();
      } else {
        break;
      }
    }

    var first = volumeList.stream().findFirst();
    if (first.isEmpty()) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.UNKNOWN_EXCEPTION,
                                                                                HttpStatus.INTERNAL_SERVER_ERROR.value()));
    }

    // Despite its name, this holds the ancestor entries: everything after the zone's own entry, in
    // walk order.
    var childMap = volumeList.stream().skip(1).collect(Collectors.toUnmodifiableList());
    return ZoneVolumesJson.builder()
                          .zoneId(zoneId)
                          .zoneName(first.get().getZoneName())
                          .volumes(first.get().getVolumes())
                          .muted(first.get().getMuted())
                          .mutedAgg(first.get().getMutedAgg())
                          .parentVolumes(childMap)
                          .build();
  }

  /**
   * A SaveException retries the whole method, with the attempt count and delay read from
   * configuration.
   */
  @Transactional(isolation = Isolation.REPEATABLE_READ)
  @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
             backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
             listeners = "retryLogger")
  @Override
  public void updateCurrentVolume(int zoneId, NetspkEAamSourceCategory category, CategoryVolumeJson newVolume) {
    log.info("Current gain offset of {} changing in zone {} to {}", category.name(), zoneId, newVolume.getCurrentGainOffset());
    // Called on this rather than through the Spring proxy, so it runs inside this method's
    // transaction instead of starting its own.
    var zoneVolumes = this.listVolumes(zoneId);
    // A category with no row yet compares against an empty object whose fields are all null.
    var currentCategVol = zoneVolumes.getVolumes().getOrDefault(category, new CategoryVolumeJson());
    new Validator("current volume")

        .check(newVolume.getCurrentGainOffset() != null || newVolume.getMuted() != null,
               "currentGainOffset, muted",
               "At least one of the fields must not be null")
        .throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);

    // A null offset is skipped by the check, so a request that only changes the muted flag passes.
    checkVolumeOffsets(newVolume.getCurrentGainOffset());

    // Compares whole units, because the current value was divided by 1000 on read: stored 5500
    // reads as 5, so a request for 5 writes nothing.
    boolean needsUpdateVolume = Objects.nonNull(newVolume.getCurrentGainOffset()) &&
                                !Objects.equals(currentCategVol.getCurrentGainOffset(), newVolume.getCurrentGainOffset());

    boolean needsUpdateMute = Objects.nonNull(newVolume.getMuted()) &&
                              !Objects.equals(currentCategVol.getMuted(), newVolume.getMuted());

    // Returning here avoids creating or saving a row when the request matches what is stored.
    if (!needsUpdateVolume && !needsUpdateMute) {
      return;
    }

    var aamPropCategory = preparePropCategory(zoneId, category);

    processCurrentVolume(aamPropCategory, needsUpdateVolume, needsUpdateMute, zoneId, category, newVolume, currentCategVol);

    aamPropCategoryDao.save(aamPropCategory);
  }

  /**
   * Applies only the changes flagged by the caller to the given row and does not save it; both
   * callers save afterwards.
   */
  private void processCurrentVolume(
      AamPropCategory aamPropCategory,
      boolean needsUpdateVolume,
      boolean needsUpdateMute,
      int zoneId, NetspkEAamSourceCategory category,
      CategoryVolumeJson newVolume,
      CategoryVolumeJson currentCategVol
      ) {
    if (needsUpdateVolume) {
      log.debug("Zone {}, {}: orig vol offset = {}, new = {}", zoneId, category.name(), currentCategVol.getCurrentGainOffset(),
                newVolume.getCurrentGainOffset());
      // stored values are scaled by 1000
      aamPropCategory.setVolume(newVolume.getCurrentGainOffset() * 1000);
    }
    if (needsUpdateMute) {
      log.debug("Zone {}, {}: orig muted flag = {}, new = {}", zoneId, category.name(), currentCategVol.getMuted(), newVolume.getMuted());
      // Stores the enum's numeric code, the same code boolConvWithNull turns back into the enum on
      // read.
      aamPropCategory.setMute(newVolume.getMuted().getCode());
    }
  }

  /**
   * @param zoneId
   *     ID of the zone
   * @param category
   *     source category
   *
   * @return new or loaded Property Category
   */
  private AamPropCategory preparePropCategory(int zoneId, NetspkEAamSourceCategory category) {
    // Returns the zone's existing row for the category, or a new unsaved row that the caller must
    // save to persist.
    AamPropCategory aamPropCategory;
    var prop = this.aamPropDao.findByObjectIdAndObjectType(zoneId, NetspkEAamPropType.ZONE.getCode()).orElse(null);

    // A row is reused only if one of the property's categories has exactly this type; otherwise a
    // new row is built.
    if (prop == null || prop.getAamPropCategories() == null || !prop.getAamPropCategories().stream()
                                                                     .anyMatch(cat -> cat.getAamCategory() != null &&
                                                                                      cat.getAamCategory()
                                                                                         .getTypeEnum() == category)) {
      aamPropCategory = new AamPropCategory();
      aamPropCategory.setPropid(prop.getId());
      aamPropCategory.setCategoryid(aamCategoryDao.getByType(category.getCode()).getId());
      // a new row starts like PropCategoryUtil.createAndSaveProp's: offset 0, no limits
      aamPropCategory.setVolume(0);
      aamPropCategory.setDefvolume(0);
      // These two extremes are the "no limit" markers that minAsNull and maxAsNull turn into null
      // on read.
      aamPropCategory.setMinvolume(Integer.MIN_VALUE);
      aamPropCategory.setMaxvolume(Integer.MAX_VALUE);
    } else {
        // The first matching row is taken, which the check above guarantees exists.
        aamPropCategory = prop.getAamPropCategories().stream()
                              .filter(cat -> cat.getAamCategory() != null &&
                                             cat.getAamCategory().getTypeEnum() == category)
                              .findFirst()
                              .get();
    }
    return aamPropCategory;
  }

  @Transactional(isolation = Isolation.REPEATABLE_READ)
  @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
             backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
             listeners = "retryLogger")
  @Override
  public void updateVolume(int zoneId, NetspkEAamSourceCategory category, CategoryVolumeJson newVolume) {
    log.info("Volume of {} changing in zone {} to {}", category.name(), zoneId, newVolume);

    // Like updateCurrentVolume, this reads within the current transaction and also rejects unknown
    // zones.
    var zoneVolumes = this.listVolumes(zoneId);
    var currentCategVol = zoneVolumes.getVolumes().getOrDefault(category, new CategoryVolumeJson());

    checkVolumeOffsets(newVolume.getCurrentGainOffset(), newVolume.getDefaultGainOffset());
    checkVolumeLimits(newVolume.getMinGain(), newVolume.getMaxGain());

    // prepare values for comparison like in DB
    int maxGain = newVolume.getMaxGain() == null ? Integer.MAX_VALUE : newVolume.getMaxGain() * 1000;
    // A null limit becomes its sentinel, so null versus a set value compare correctly: min 10 and
    // max null give 10000 and Integer.MAX_VALUE, which passes the check below.
    int minGain = newVolume.getMinGain() == null ? Integer.MIN_VALUE : newVolume.getMinGain() * 1000;

    new Validator("min and max gains")
        .check(minGain <= maxGain, "minGainOffset", "Minimal gain must be less or equal to maximal gain")
        .throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);


    // Unlike the offset fields, a null min or max here counts as a value: sending null when 5 is
    // stored clears the limit by writing the sentinel.
    boolean needsUpdateMinVolume = !Objects.equals(currentCategVol.getMinGain(), newVolume.getMinGain());

    boolean needsUpdateMaxVolume = !Objects.equals(currentCategVol.getMaxGain(), newVolume.getMaxGain());

    boolean needsUpdateDefaultVolume = Objects.nonNull(newVolume.getDefaultGainOffset()) &&
                                       !Objects.equals(currentCategVol.getDefaultGainOffset(), newVolume.getDefaultGainOffset());

    boolean needsUpdateVolume = Objects.nonNull(newVolume.getCurrentGainOffset()) &&
                                !Objects.equals(currentCategVol.getCurrentGainOffset(), newVolume.getCurrentGainOffset());

    boolean needsUpdateMute = Objects.nonNull(newVolume.getMuted()) &&
                              !Objects.equals(currentCategVol.getMuted(), newVolume.getMuted());

    // Only a request identical to the stored state returns early without touching the row.
    if (!needsUpdateMinVolume && !needsUpdateMaxVolume && !needsUpdateDefaultVolume
        && !needsUpdateVolume && !needsUpdateMute) {
      return;
    }

    var aamPropCategory = preparePropCategory(zoneId, category);

    if (needsUpdateMinVolume) {
      log.debug("Zone {}, {}: orig min gain = {}, new = {}", zoneId, category.name(), currentCategVol.getMinGain(), newVolume.getMinGain());
      aamPropCategory.setMinvolume(minGain);
    }
    if (needsUpdateMaxVolume) {
      log.debug("Zone {}, {}: orig max gain = {}, new = {}", zoneId, category.name(), currentCategVol.getMaxGain(), newVolume.getMaxGain());
      aamPropCategory.setMaxvolume(maxGain);
    }

    // The default offset is written to both columns; processCurrentVolume runs afterwards, so a
    // differing current offset in the same request overrides it.
    if (needsUpdateDefaultVolume) {
      log.debug("Zone {}, {}: orig vol offset = {}, new = {}",
                zoneId,
                category.name(),
                currentCategVol.getDefaultGainOffset(),
                newVolume.getDefaultGainOffset()
               );
      // stored values are scaled by 1000
      aamPropCategory.setDefvolume(newVolume.getDefaultGainOffset() * 1000);
      // setting the default offset also sets the current offset
      aamPropCategory.setVolume(newVolume.getDefaultGainOffset() * 1000);
    }

    processCurrentVolume(aamPropCategory, needsUpdateVolume, needsUpdateMute, zoneId, category, newVolume, currentCategVol);
    aamPropCategoryDao.save(aamPropCategory);
  }

  /**
   * Passes null through instead of handing it to the converter, so a missing mute code reads as an
   * absent flag.
   */
  private static NetspkEAamDefaultBool boolConvWithNull(Integer code) {
    NetspkEAamDefaultBoolConverter boolConv = new NetspkEAamDefaultBoolConverter();
    return Optional.ofNullable(code).map(boolConv::convertToEntityAttribute).orElse(null);
  }

  /**
   * Puts one category's JSON into the map, with own values from the property-category row and
   * aggregated values from the matching stat row; either side may be null, leaving its fields
   * null.
   */
  private static void transformAndAdd(
      Map<NetspkEAamSourceCategory, CategoryVolumeJson> map,
      AamPropCategory aamPropCategory,
      AamPropCategoryStat aamPropCategoryStat,
      NetspkEAamSourceCategory categoryType
                                     ) {
    var categoryVolumeJson = new CategoryVolumeJson();
    // stored values are scaled by 1000
    categoryVolumeJson.setCurrentGainOffset(aamPropCategory == null ? null : aamPropCategory.getVolume() / 1000);
    categoryVolumeJson.setCurrentGainOffsetAgg(aamPropCategoryStat == null ? null : aamPropCategoryStat.getVolume() / 1000);
    categoryVolumeJson.setDefaultGainOffset(aamPropCategory == null ? null : aamPropCategory.getDefvolume() / 1000);
    categoryVolumeJson.setDefaultGainOffsetAgg(aamPropCategoryStat == null ? null : aamPropCategoryStat.getVolume() / 1000);

    categoryVolumeJson.setMinGain(aamPropCategory == null ? null : minAsNull(aamPropCategory.getMinvolume()));
    categoryVolumeJson.setMinGainAgg(aamPropCategoryStat == null ? null : minAsNull(aamPropCategoryStat.getMinvolume()));

    categoryVolumeJson.setMaxGain(aamPropCategory == null ? null : maxAsNull(aamPropCategory.getMaxvolume()));
    categoryVolumeJson.setMaxGainAgg(aamPropCategoryStat == null ? null : maxAsNull(aamPropCategoryStat.getMaxvolume()));

    categoryVolumeJson.setMuted(boolConvWithNull(aamPropCategory == null ? null : aamPropCategory.getMute()));
    categoryVolumeJson.setMutedAgg(boolConvWithNull(aamPropCategoryStat == null ? null : aamPropCategoryStat.getMute()));

    // A second row of the same category type replaces the first in the map.
    map.put(categoryType, categoryVolumeJson);
  }

  /**
   * Turns the no-minimum marker into null and scales any other stored value down by 1000.
   */
  private static Integer minAsNull(Integer value) {
    if (value == Integer.MIN_VALUE) {
      return null;
    }
    return value / 1000;
  }

  /**
   * Turns the no-maximum marker into null and scales any other stored value down by 1000.
   */
  private static Integer maxAsNull(Integer value) {
    if (value == Integer.MAX_VALUE) {
      return null;
    }
    return value / 1000;
  }

  /**
   * Builds one listVolumes entry from a property row; the caller must pass exactly one of zone or
   * site, matching the property's type.
   */
  private static ZoneVolumesJson prop2json(AamProp aamProp, AamZone zone, AamSite site) {
    HashMap<NetspkEAamSourceCategory, CategoryVolumeJson> map = new HashMap<>();
    if (aamProp.getAamPropCategories() != null) {
      for (var aamPropCategory : aamProp.getAamPropCategories()) {
        // Rows without a category are skipped, because the category type is the map key.
        if (aamPropCategory.getAamCategory() != null) {
          AamPropCategoryStat aamPropCategoryStat = null;
          if (aamProp.getAamPropStat() != null && aamProp.getAamPropStat().getAamPropCategoryStats() != null) {

            // Pairs the row with the stat entry of the same category type, or null if the stat has
            // none.
            aamPropCategoryStat = aamProp.getAamPropStat().getAamPropCategoryStats().stream()
                                         .filter(aamPropCategoryStatInt -> aamPropCategoryStatInt.getAamCategory() != null &&
                                                                           aamPropCategoryStatInt.getAamCategory().getTypeEnum() ==
                                                                           aamPropCategory.getAamCategory().getTypeEnum())
                                         .findFirst()
                                         .orElse(null);
          }
          transformAndAdd(map, aamPropCategory, aamPropCategoryStat, aamPropCategory.getAamCategory().getTypeEnum());
        }
      }
    }
    // Both null means the property was neither a zone nor a site type; both set would make the
    // naming ambiguous, so either case fails with a 500.
    if ((zone == null && site == null) || (zone != null && site != null)) {
      var error = ExceptionCodesUtils.prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_TRANSFORM_ZONE_AND_SITE, 500);
      throw new AxisErrorException(error);
    }

    if (zone != null) {
      return ZoneVolumesJson.builder()
                            .zoneId(zone.getId())
                            .zoneName(zone.getName())
                            .muted(boolConvWithNull(aamProp.getMute()))
                            .mutedAgg(boolConvWithNull(aamProp.getAamPropStat() == null ? null : aamProp.getAamPropStat().getMute()))
                            .volumes(map)
                            .build();
    }
    if (site != null) {

      // For a site, any missing aggregated value falls back to the site's own setting.
      for (var categoryVolumeJson : map.values()) {
        if (categoryVolumeJson.getCurrentGainOffsetAgg() == null) {
          categoryVolumeJson.setCurrentGainOffsetAgg(categoryVolumeJson.getCurrentGainOffset());
        }
        if (categoryVolumeJson.getMutedAgg() == null) {
          categoryVolumeJson.setMutedAgg(categoryVolumeJson.getMuted());
        }
        if (categoryVolumeJson.getMaxGainAgg() == null) {
          categoryVolumeJson.setMaxGainAgg(categoryVolumeJson.getMaxGain());
        }
        if (categoryVolumeJson.getMinGainAgg() == null) {
          categoryVolumeJson.setMinGainAgg(categoryVolumeJson.getMinGain());
        }
        if (categoryVolumeJson.getDefaultGainOffsetAgg() == null) {
          categoryVolumeJson.setDefaultGainOffsetAgg(categoryVolumeJson.getDefaultGainOffset());
        }
      }

      return ZoneVolumesJson.builder()
                            .zoneId(site.getId())
                            .zoneName(site.getName())
                            .muted(boolConvWithNull(aamProp.getMute()))
                            .mutedAgg(boolConvWithNull(aamProp.getAamPropStat() == null ? null : aamProp.getAamPropStat().getMute()))
                            .volumes(map)
                            .build();
    }
    throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_SITE_OR_ZONE_NOT_FOUND,
                                                                              500, aamProp.getId()));
  }

  /**
   * Null offsets mean "not given" and are skipped; if any remaining one is out of range, the 422
   * error lists every argument, nulls included.
   */
  void checkVolumeOffsets(Integer... offsets) {
    if (!Stream.of(offsets)
               .filter(Objects::nonNull)
               .allMatch(VolumeUtils::volOffsetInRange)) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_VOLUME_OFFSET_OUT_OF_RANGE,
                                                                                HttpStatus.UNPROCESSABLE_ENTITY.value(),
                                                                                stringify(offsets)
                                                                               ));
    }
  }

  /**
   * Same rule as checkVolumeOffsets but checks gain limits against the limit range.
   */
  void checkVolumeLimits(Integer... limits) {
    if (!Stream.of(limits)
               .filter(Objects::nonNull)
               .allMatch(VolumeUtils::volLimitInRange)) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_VOLUME_LIMIT_OUT_OF_RANGE,
                                                                                HttpStatus.UNPROCESSABLE_ENTITY.value(),
                                                                                stringify(limits)
                                                                               ));
    }
  }

  void checkPhysicalZoneOrVolume(int zoneId) {
    if (!this.zoneDao.existsByIdAndType(zoneId, NetspkEAamZoneType.PHYSICAL)
        && !this.zoneDao.existsByIdAndType(zoneId, NetspkEAamZoneType.VOLUME)) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_NOT_EXISTS,
                                                                                HttpStatus.NOT_FOUND.value(), zoneId));
    }
  }

  /**
   * Throws a 500 carrying the size when the list has fewer than two entries.
   */
  private void checkVolumeListSize(List<ZoneVolumesJson> volumeList) {
    if (volumeList.size() < 2) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_VOLUME_LIST_OVERSIZE,
                                                                                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                                                                                volumeList.size()));
    }
  }


  /**
   * Joins values with ", ", writing null as "null".
   */
  private String stringify(Object... objects) {
    return Stream.of(objects).map(Objects::toString).collect(Collectors.joining(", "));
  }

  /**
   * Runs at default isolation, unlike the other two write methods.
   */
  @Transactional
  @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
             backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
             listeners = "retryLogger")
  @Override
  public void resetCurrentVolume(int zoneId, NetspkEAamSourceCategory category, ResetVolumeJson resetVolumeJson) {
    checkPhysicalZoneOrVolume(zoneId);
    // Called in both branches; in the recursive branch a newly built row is not saved.
    var aamPropCategory = preparePropCategory(zoneId, category);
    if (resetVolumeJson.isRecursive()) {
      // Delegates the reset of every zone inside this one to the DAO, identified by zone id and
      // category row id.
      this.volumeDao.resetVolumeForZonesInZone(zoneId, aamCategoryDao.getByType(category.getCode()).getId());
    } else {
      // Restores the current offset to the stored default; a new row has both at 0, so saving it
      // creates a row at offset 0.
      aamPropCategory.setVolume(aamPropCategory.getDefvolume());
      this.aamPropCategoryDao.save(aamPropCategory);
    }
  }
}
