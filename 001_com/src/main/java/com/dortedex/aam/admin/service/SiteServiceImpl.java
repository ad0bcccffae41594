/*
 * Reads and writes per-site volume and mute settings for the source categories, and lists, reads
 * and partially updates sites with their mute and enable flags. The volume methods first load the
 * site by id, then work on the site's SITE-type AamProp row, which preparePropOpt finds or inserts
 * on demand. Before setVolume or resetVolume edits and saves the prop, prepareProp makes sure it
 * holds a link for the requested category. Volumes are stored multiplied by 1000 and reported
 * divided by 1000. The three write methods are retried on SaveException, with the attempt count
 * and delay taken from configuration.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.CategoryVolumeShortJson;
import com.dortedex.aam.admin.api.json.SiteJson;
import com.dortedex.aam.admin.api.json.SiteVolumesJson;
import com.dortedex.aam.admin.api.json.VolumeJson;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.util.EnumAUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level transaction covers the public methods called through the Spring proxy, so a prop
 * inserted lazily and the category saves that follow in the same call share one transaction.
 */
@Transactional
@Service
public class SiteServiceImpl implements SiteService {

    private final AamSiteDao aamSiteDao;
    private final AamPropDao aamPropDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamPropCategoryDao aamPropCategoryDao;

    public SiteServiceImpl(AamSiteDao aamSiteDao, AamPropDao aamPropDao, AamCategoryDao aamCategoryDao, AamPropCategoryDao aamPropCategoryDao) {
        this.aamSiteDao = aamSiteDao;
        this.aamPropDao = aamPropDao;
        this.aamCategoryDao = aamCategoryDao;
        this.aamPropCategoryDao = aamPropCategoryDao;
    }

    @Override
    public SiteVolumesJson listVolumes(int siteId) {
        // The result is discarded. The call is relied on to reject an unknown site before
        // preparePropOpt may insert a prop row for that id.
        aamSiteDao.getAamSite(siteId);    // check existence
        AamProp aamProp = preparePropOpt(siteId);

        Map<NetspkEAamSourceCategory, CategoryVolumeShortJson> volumes = new HashMap<>();
        SiteVolumesJson siteVolumesJson = new SiteVolumesJson();
        siteVolumesJson.setSiteId(siteId);
        siteVolumesJson.setVolumes(volumes);

        // Only MUSIC, ANNOUNCEMENT and PAGING are reported; any other category linked to the prop
        // is ignored here.
        extractAndPut(volumes, NetspkEAamSourceCategory.MUSIC, aamProp.getAamPropCategories());
        extractAndPut(volumes, NetspkEAamSourceCategory.ANNOUNCEMENT, aamProp.getAamPropCategories());
        extractAndPut(volumes, NetspkEAamSourceCategory.PAGING, aamProp.getAamPropCategories());

        return siteVolumesJson;
    }

    /**
     * Returns the site's SITE-type prop, or saves and returns a new one holding only the type and
     * object id. Its category list is whatever a new AamProp holds, which is why callers check
     * that list for null.
     */
    private AamProp preparePropOpt(int siteId) {
        Optional<AamProp> aamPropOpt = aamPropDao.findByObjectIdAndObjectType(siteId, NetspkEAamPropType.SITE.getCode());
        return aamPropOpt.orElseGet(
                () -> {
                    //insert new empty props (only if site exists)
                    AamProp aamProp = new AamProp();
                    aamProp.setObjecttypeEnum(NetspkEAamPropType.SITE);
                    aamProp.setObjectid(siteId);

                    aamPropDao.saveAamProp(aamProp);
                    return aamProp;
                }
        );
    }

    /**
     * Puts an entry only when the category is linked, so a category with no link is a missing key
     * rather than a null value, and a freshly created prop yields an empty map.
     */
    private void extractAndPut(Map<NetspkEAamSourceCategory, CategoryVolumeShortJson> volumes, NetspkEAamSourceCategory type, List<AamPropCategory> categories) {
        CategoryVolumeShortJson extractedJson = extractJson(type, categories);
        if (extractedJson != null) {
            volumes.put(type, extractedJson);
        }
    }


    private CategoryVolumeShortJson extractJson(NetspkEAamSourceCategory type, List<AamPropCategory> categories) {
        AamPropCategory propCat = filterPropCategory(type, categories);
        if (propCat != null) {
            return propCatToJson(propCat);
        }
        return null;
    }


    /**
     * Returns the first link whose category type equals the requested one, or null when the list
     * is null, empty or has no match. If several links share a type, only the first counts.
     */
    private AamPropCategory filterPropCategory(NetspkEAamSourceCategory type, List<AamPropCategory> categories) {
        if (categories == null || categories.isEmpty()) {
            return null;
        }

        Optional<AamPropCategory> filteredOptPropCat = categories.stream().filter(
                propCat -> propCat.getAamCategory().getTypeEnum() == type).findFirst();

        return filteredOptPropCat.orElse(null);
    }

    /**
     * Converts the stored volume back to a gain offset by int division, which truncates toward
     * zero: a stored -2500 becomes -2 and a stored 999 becomes 0. The mute code is mapped to the
     * enum through EnumAUtil.
     */
    private CategoryVolumeShortJson propCatToJson(AamPropCategory propCat) {
        CategoryVolumeShortJson categoryVolumeShortJson = new CategoryVolumeShortJson();
        categoryVolumeShortJson.setGainOffset(propCat.getVolume().intValue() / 1000);
        categoryVolumeShortJson.setMuted(EnumAUtil.getEnum(NetspkEAamDefaultBool.class, propCat.getMute()));
        return categoryVolumeShortJson;
    }

    /**
     * With recursive set, the per-site prop is left untouched and the DAO resets zone volumes in
     * the site for the category's database id. Otherwise the site's own link is ensured, its
     * volume is copied back from defvolume, and the link and the prop are saved. Retries use the
     * spring.datasource.retry properties and report to the retryLogger bean.
     */
    @Override
    @Retryable(
            value = {SaveException.class},
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void resetVolume(int siteId, NetspkEAamSourceCategory category, boolean recursive) {
        aamSiteDao.getAamSite(siteId);    // check existence

        if (recursive) {
            // all zones under site with given category have offset = default level
            aamPropDao.resetVolumeForZonesInSite(siteId, aamCategoryDao.getByType(category.getCode()).getId());
        } else {
            // prepareProp guarantees that a link for the category exists, so the findFirst().get()
            // calls below and in resetAamPropOffset find it.
            AamProp aamProp = prepareProp(siteId, category);

            // per-site offset = default level
            resetAamPropOffset(category, aamProp);

            aamPropCategoryDao.save(aamProp.getAamPropCategories()
                    .stream()
                    .filter(propCat -> propCat.getAamCategory() != null && propCat.getAamCategory().getTypeEnum() == category)
                    .findFirst().get());
            aamPropDao.saveAamProp(aamProp);
        }
    }

    /**
     * Finds or creates the site prop and replaces a null category list with an empty one. If no
     * link with a non-null category of the requested type exists, it looks the category up by code
     * and appends a new link through populatePropCat. That link is only added in memory and is
     * persisted by the caller's saves. An unknown category code ends the call with an
     * AxisErrorException carrying CATEGORY_NOT_FOUND and HTTP 404.
     */
    private AamProp prepareProp(int siteId, NetspkEAamSourceCategory category) {
        AamProp aamProp = preparePropOpt(siteId);

        if (aamProp.getAamPropCategories() == null) {
            aamProp.setAamPropCategories(new ArrayList<>());
        }

        // A link whose AamCategory is null never counts as a match, so such a link does not stop a
        // new one being added.
        if (aamProp.getAamPropCategories().isEmpty()
                || aamProp.getAamPropCategories().stream()
                .noneMatch(propCat -> propCat.getAamCategory() != null && propCat.getAamCategory().getTypeEnum() == category)) {
            //insert new
            AamCategory aamCategory = aamCategoryDao.getByType(category.getCode());
            if (aamCategory == null) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.CATEGORY_NOT_FOUND, HttpStatus.NOT_FOUND.value(),
                        category));
            }

            AamPropCategory aamPropCat = new AamPropCategory();
            populatePropCat(aamProp, aamCategory, aamPropCat);
        }

        return aamProp;
    }

    /**
     * Wires the new link to both sides: it sets its category id and reference and its prop
     * reference, then appends it to the prop's category list, creating the list if it is null.
     * propid is read from aamProp.getId() at call time.
     */
    public static void populatePropCat(AamProp aamProp, AamCategory aamCategory, AamPropCategory aamPropCat) {
        aamPropCat.setCategoryid(aamCategory.getId());
        aamPropCat.setAamCategory(aamCategory);
        aamPropCat.setAamProp(aamProp);
        aamPropCat.setPropid(aamProp.getId());

        if (aamProp.getAamPropCategories() == null) {
            aamProp.setAamPropCategories(new ArrayList<>());
        }
        aamProp.getAamPropCategories().add(aamPropCat);
    }

    /**
     * Ensures the site and its category link, applies the gain offset and mute from the request,
     * then saves the link and the prop. A field left null in volumeJson keeps its stored value.
     * Retried like resetVolume.
     */
    @Override
    @Retryable(
            value = {SaveException.class},
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void setVolume(int siteId, NetspkEAamSourceCategory category, VolumeJson volumeJson) {
        aamSiteDao.getAamSite(siteId);    // check existence

        AamProp aamProp = prepareProp(siteId, category);

        // volume, muted - per-site offset = given level
        updateAamPropOffset(category, volumeJson.getGainOffset(), volumeJson.getMuted(), aamProp);

        // persist it
        aamPropCategoryDao.save(aamProp.getAamPropCategories()
                .stream()
                .filter(propCat -> propCat.getAamCategory() != null && propCat.getAamCategory().getTypeEnum() == category)
                .findFirst().get());
        aamPropDao.saveAamProp(aamProp);
    }

    /**
     * A gain offset is stored times 1000 in both volume and defvolume, so a later reset restores
     * this same level. For example, an offset of -3 stores -3000, which listVolumes reports as -3.
     * The multiplication is in int, so offsets beyond ±2147483 overflow.
     */
    private void updateAamPropOffset(NetspkEAamSourceCategory category, Integer gainOffset, NetspkEAamDefaultBool muted, AamProp aamProp) {
        AamPropCategory aamPropCategory = aamProp.getAamPropCategories()
                .stream()
                .filter(propCat -> propCat.getAamCategory() != null && propCat.getAamCategory().getTypeEnum() == category)
                .findFirst().get();

        if (gainOffset != null) {
            aamPropCategory.setVolume(gainOffset * 1000);
            aamPropCategory.setDefvolume(gainOffset * 1000);
        }
        if (muted != null) {
            aamPropCategory.setMute(muted.getCode());
        }
    }

    /**
     * Copies defvolume back into volume; mute is not touched, so a reset keeps the current mute
     * state.
     */
    private void resetAamPropOffset(NetspkEAamSourceCategory category, AamProp aamProp) {
        AamPropCategory aamPropCategory = aamProp.getAamPropCategories()
                .stream()
                .filter(propCat -> propCat.getAamCategory() != null && propCat.getAamCategory().getTypeEnum() == category)
                .findFirst().get();
        aamPropCategory.setVolume(aamPropCategory.getDefvolume());

    }

    /**
     * Maps every site returned by the DAO with siteToJson. The list is unmodifiable, as
     * Stream.toList produces.
     */
    @Override
    public List<SiteJson> getSites() {
        List<AamSite> aamSites = aamSiteDao.getAamSites();
        return aamSites.stream().map(siteToJson).toList();
    }

    /**
     * Shared mapper for getSites and getSite. It reads mute and enable from the site's prop, so
     * every site passed in needs its prop loaded.
     */
    Function<AamSite, SiteJson> siteToJson = aamSite -> {
        SiteJson siteJson = new SiteJson();
        siteJson.setId(aamSite.getId());
        siteJson.setName(aamSite.getName());
        siteJson.setMuted(aamSite.getAamProp().getMuteEnum());
        siteJson.setEnabled(aamSite.getAamProp().getEnableEnum());
        return siteJson;
    };

    @Override
    public SiteJson getSite(int siteId) {
        return siteToJson.apply(aamSiteDao.getAamSiteWithProp(siteId));
    }

    /**
     * Partial update: only fields that SiteJson reports as dirty are copied, so absent fields keep
     * their stored values. The name goes on the site, and muted and enabled go on its prop; both
     * are saved together by saveAamSiteWithProp. The strings given to isDirtyField must match the
     * names SiteJson tracks.
     */
    @Retryable(
            value = {SaveException.class},
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    @Override
    public void updateSite(int siteId, SiteJson siteJson) {
        AamSite aamSite = aamSiteDao.getAamSiteWithProp(siteId);

        if (siteJson.isDirtyField("name")) {
            aamSite.setName(siteJson.getName());
        }
        if (siteJson.isDirtyField("muted")) {
            aamSite.getAamProp().setMuteEnum(siteJson.getMuted());
        }
        if (siteJson.isDirtyField("enabled")) {
            aamSite.getAamProp().setEnableEnum(siteJson.getEnabled());
        }

        aamSiteDao.saveAamSiteWithProp(aamSite);
    }
}
