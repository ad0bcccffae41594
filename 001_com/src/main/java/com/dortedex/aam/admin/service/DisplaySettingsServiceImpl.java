/*
 * Stores and reads the global display settings. These are the single global display-profile row
 * and the announcement and paging text-strobe and visual-profile values kept on the property
 * categories of the private leader site. Updates are partial: only fields marked dirty in the
 * incoming JSON are applied. Reads convert the stored rows back into JSON, and the display read
 * adds the count of devices that override the default.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.visualprofile.GlobalDisplayProfileJson;
import com.dortedex.aam.admin.api.json.visualprofile.GlobalVisualProfileJson;
import com.dortedex.aam.admin.api.json.visualprofile.GlobalVisualProfileSettings;
import com.dortedex.aam.admin.db.model.sub.AamDisplayProfile;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.orm.dao.AamDevDisplayDao;
import com.dortedex.aam.admin.orm.dao.AamDisplayProfileDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.util.DisplayProfileUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class DisplaySettingsServiceImpl implements DisplaySettingsService {

    private final AamDisplayProfileDao aamDisplayProfileDao;

    private final AamPropDao aamPropDao;

    private final AamSiteDao aamSiteDao;

    private final AamPropCategoryDao aamPropCategoryDao;

    private final AamDevDisplayDao aamDevDisplayDao;

    @Override
    public void updateGlobalDisplaySettings(GlobalDisplayProfileJson globalProfileJson) {
        log.info("Updating global display settings");
        // The existing global profile is loaded only for its id. That id is copied onto the entity
        // built from the JSON, so the save refers to the current global row.
        AamDisplayProfile oldDisplayProfile = aamDisplayProfileDao.loadGlobalDisplayProfile();
        AamDisplayProfile aamDisplayProfile = new AamDisplayProfile();
        DisplayProfileUtil.transformToDb(aamDisplayProfile, globalProfileJson);
        aamDisplayProfile.setId(oldDisplayProfile.getId());
        // Per-device overrides are disabled only when forceToAllDevices was sent in this request
        // and is true. If the field is absent or false, device overrides stay as they are. The
        // disabling happens before the profile is saved.
        if (globalProfileJson.isDirtyField("forceToAllDevices") && Boolean.TRUE.equals(globalProfileJson.getForceToAllDevices())) {
            aamDevDisplayDao.disableOverrideForAll();
        }
        aamDisplayProfileDao.saveIgnoreNulls(aamDisplayProfile);
    }

    @Override
    public GlobalDisplayProfileJson getGlobalDisplaySettings() {
        log.info("Getting global display settings");
        AamDisplayProfile aamDisplayProfile = aamDisplayProfileDao.loadGlobalDisplayProfile();
        GlobalDisplayProfileJson displayProfileJson = new GlobalDisplayProfileJson();
        DisplayProfileUtil.transformToJson(aamDisplayProfile, displayProfileJson);
        // The overridden count comes from the device display table rather than the profile row.
        displayProfileJson.setOverriddenCount(aamDevDisplayDao.getDefaultOverriddenCount());
        log.info("Global display settings: {}", displayProfileJson);
        return displayProfileJson;
    }

    @Override
    public void updateGlobalVisualProfileSettings(GlobalVisualProfileJson globalProfileJson) {
        // The settings live on the SITE-type property of the private leader site. If no such
        // property exists, the update does nothing.
        AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
        Optional<AamProp> aamPropOpt = aamPropDao.findByObjectIdAndObjectType(aamSite.getId(),
                NetspkEAamPropType.SITE.getCode());
        aamPropOpt.ifPresent(aamProp -> {
            // Only categories marked dirty are touched, and only the first matching property
            // category is updated. If the site has no category of that type, the update for it is
            // skipped.
            if (globalProfileJson.isDirtyField("announcement")) {
                Optional<AamPropCategory> aamPropCategoryOpt = aamProp.getAamPropCategories().stream()
                        .filter(aamPropCategory -> aamPropCategory.getAamCategory().getTypeEnum()
                                .equals(NetspkEAamSourceCategory.ANNOUNCEMENT))
                        .findFirst();
                aamPropCategoryOpt.ifPresent(aamPropCategory ->
                        updatePropCategory(aamPropCategory, globalProfileJson.getAnnouncement()));
            }
            if (globalProfileJson.isDirtyField("paging")) {
                Optional<AamPropCategory> aamPropCategoryOpt = aamProp.getAamPropCategories().stream()
                        .filter(aamPropCategory -> aamPropCategory.getAamCategory().getTypeEnum()
                                .equals(NetspkEAamSourceCategory.PAGING))
                        .findFirst();
                aamPropCategoryOpt.ifPresent(aamPropCategory ->
                        updatePropCategory(aamPropCategory, globalProfileJson.getPaging()));
            }
        });
    }

    @Override
    public GlobalVisualProfileJson getGlobalVisualProfileSettings() {
        // Starts empty; announcement or paging stays unset when the property or the matching
        // category is missing.
        GlobalVisualProfileJson result = new GlobalVisualProfileJson();
        AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
        Optional<AamProp> aamPropOpt = aamPropDao.findByObjectIdAndObjectType(aamSite.getId(),
                NetspkEAamPropType.SITE.getCode());
        aamPropOpt.ifPresent(aamProp -> {
            Optional<AamPropCategory> announcementCategoryOpt = aamProp.getAamPropCategories().stream()
                    .filter(aamPropCategory -> aamPropCategory.getAamCategory().getTypeEnum()
                            .equals(NetspkEAamSourceCategory.ANNOUNCEMENT))
                    .findFirst();
            announcementCategoryOpt.ifPresent(aamPropCategory ->
                    result.setAnnouncement(prepareVisualProfileSettings(aamPropCategory)));
            Optional<AamPropCategory> pagingCategoryOpt = aamProp.getAamPropCategories().stream()
                    .filter(aamPropCategory -> aamPropCategory.getAamCategory().getTypeEnum()
                            .equals(NetspkEAamSourceCategory.PAGING))
                    .findFirst();
            pagingCategoryOpt.ifPresent(aamPropCategory ->
                    result.setPaging(prepareVisualProfileSettings(aamPropCategory)));
        });
        return result;
    }

    /**
     * The strobe flag is written as TRUE or FALSE only when it is dirty. The profile id is written
     * only when it is dirty and non-null, so a null cannot clear it. The category is saved on
     * every call, even when neither field changed.
     */
    private void updatePropCategory(AamPropCategory aamPropCategory, GlobalVisualProfileSettings settings) {
        if (settings.isDirtyField("textStrobeEnabled")) {
            aamPropCategory.setTextEnableEnum(settings.isTextStrobeEnabled()
                    ? NetspkEAamDefaultBool.TRUE
                    : NetspkEAamDefaultBool.FALSE);
        }
        if (settings.isDirtyField("visualProfileId") && settings.getVisualProfileId() != null) {
            aamPropCategory.setTextprofileid(settings.getVisualProfileId());
        }
        aamPropCategoryDao.save(aamPropCategory);
    }

    private GlobalVisualProfileSettings prepareVisualProfileSettings(AamPropCategory aamPropCategory) {
        GlobalVisualProfileSettings result = new GlobalVisualProfileSettings();
        // Strobe reads as enabled only when the stored value equals TRUE.
        result.setTextStrobeEnabled(aamPropCategory.getTextEnabledEnum().equals(NetspkEAamDefaultBool.TRUE));
        result.setVisualProfileId(aamPropCategory.getTextprofileid());
        return result;
    }
}
