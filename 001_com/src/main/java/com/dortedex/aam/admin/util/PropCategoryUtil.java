/*
 * Builds and saves the property record of a zone and its per-category rows. A general zone gets
 * one row for every category the category DAO returns, with neutral settings. A volume control
 * zone first gets a prop with no rows, then one copy of a prototype row per chosen content type.
 * createAndSaveCategoriesForVolume needs the zone to hold its prop already, so the three-argument
 * createAndSaveProp runs before it, and its prototype comes from preparePrototype. The zone needs
 * its id before any of this, because that id becomes the prop's object id.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Creates the properties (aam_prop) of a zone and its per-category settings
 * (aam_prop_category). Volumes are stored in thousandths of the API unit.
 */
public class PropCategoryUtil {

    private PropCategoryUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Saves the prop of a saved zone (reusing a prop object the zone already holds) with enable
     * and mute left to the default, and gives it one category row for every source category,
     * with offset 0, no limits and default enable and mute. Categories the prop already has are
     * kept.
     */
    public static void createAndSaveProp(AamZone zone, AamPropDao aamPropDao, AamPropCategoryDao aamPropCategoryDao,
                                         AamCategoryDao aamCategoryDao) {
        // A prop the zone already holds is reused, so calling this again on the same zone works on
        // that same prop object and its row list.
        AamProp prop = prepareZoneProp(zone);
        prop.setEnable(NetspkEAamDefaultBool.DEFAULT.getCode());
        prop.setMute(NetspkEAamDefaultBool.DEFAULT.getCode());
        // Saved before the loop because link copies prop.getId() into every new row; saving after
        // the loop would give the rows the id the prop had before it was saved.
        aamPropDao.saveAamProp(prop);

        // The prop's existing list is kept when there is one and set back on the prop, so new rows
        // are appended to the list the prop holds and old rows stay.
        List<AamPropCategory> categories = prop.getAamPropCategories() != null ? prop.getAamPropCategories() : new ArrayList<>();
        prop.setAamPropCategories(categories);
        for (AamCategory category : aamCategoryDao.getAll()) {
            // A row is built only for a category that has no row with the same category id yet.
            // Example: categories 1, 2 and 3 with an existing row for 2 give new rows for 1 and 3,
            // each saved as soon as it is built.
            if (categories.stream().noneMatch(existing -> Objects.equals(existing.getCategoryid(), category.getId()))) {
                AamPropCategory propCategory = new AamPropCategory();
                propCategory.setEnable(NetspkEAamDefaultBool.DEFAULT.getCode());
                propCategory.setMute(NetspkEAamDefaultBool.DEFAULT.getCode());
                // Zero is the same in thousandths as in API units, so these neutral values need no
                // scaling.
                propCategory.setVolume(0);
                propCategory.setDefvolume(0);
                // Integer.MIN_VALUE and Integer.MAX_VALUE stand for no limit (ZoneVolumeServiceImpl).
                propCategory.setMinvolume(Integer.MIN_VALUE);
                propCategory.setMaxvolume(Integer.MAX_VALUE);
                link(prop, category, propCategory);
                aamPropCategoryDao.save(propCategory);
                categories.add(propCategory);
            }
        }
        // Attaches the prop to the zone in memory; when the zone had no prop, this is where it
        // gets the new one.
        zone.setAamProp(prop);
    }

    /**
     * Saves the prop of a saved volume control zone with the given mute permission and no
     * categories; the categories come from {@link #createAndSaveCategoriesForVolume}.
     */
    public static void createAndSaveProp(AamZone zone, AamPropDao aamPropDao, Boolean muteEnable) {
        AamProp prop = prepareZoneProp(zone);
        prop.setEnable(NetspkEAamDefaultBool.DEFAULT.getCode());
        prop.setMute(NetspkEAamDefaultBool.DEFAULT.getCode());
        // Only this overload sets the mute permission, and a null muteEnable is passed through
        // unchanged.
        prop.setMuteenable(muteEnable);
        // Rows a reused prop held are dropped from its in-memory list here, but this method
        // deletes no saved rows.
        prop.setAamPropCategories(new ArrayList<>());
        aamPropDao.saveAamProp(prop);
        zone.setAamProp(prop);
    }

    /**
     * A category row, not linked to any prop, holding the volume settings of a volume control.
     * A null mute is stored as DEFAULT.
     */
    public static AamPropCategory preparePrototype(Integer minVolume, Integer maxVolume, Integer volume, Integer defaultVolume,
                                                   Boolean mute) {
        AamPropCategory prototype = new AamPropCategory();
        prototype.setEnable(NetspkEAamDefaultBool.DEFAULT.getCode());
        // Values are copied as given, in thousandths of the API unit, with no range check; the
        // text fields keep their defaults and are copied that way into every row.
        prototype.setMinvolume(minVolume);
        prototype.setMaxvolume(maxVolume);
        prototype.setVolume(volume);
        prototype.setDefvolume(defaultVolume);
        setMute(mute, prototype);
        return prototype;
    }

    /**
     * Replaces the category list of the zone's prop (in memory only) with one copy of the
     * prototype per content type. The new rows have no id. Null content types give an empty list.
     */
    public static void createCategoriesForVolume(AamZone zone, List<NetspkEAamSourceCategory> contentTypes, AamPropCategory prototype,
                                                 AamCategoryDao aamCategoryDao) {
        // The zone must already hold its prop; with none, the method fails with a
        // NullPointerException.
        AamProp prop = zone.getAamProp();
        // Rows go into a new list that is set on the prop only at the end, so a missing category
        // aborts without touching the prop's current list.
        List<AamPropCategory> categories = new ArrayList<>();
        if (contentTypes != null) {
            for (NetspkEAamSourceCategory contentType : contentTypes) {
                // Each content type is looked up by its code, and duplicates in contentTypes are
                // not merged, so each one gives its own row.
                AamCategory category = aamCategoryDao.getByType(contentType.getCode());
                if (category == null) {
                    throw new IllegalStateException("No category of type " + contentType);
                }
                // A field-by-field copy gives every content type its own row object, so a later
                // change to one row or to the prototype does not reach the others.
                AamPropCategory propCategory = new AamPropCategory();
                propCategory.setEnable(prototype.getEnable());
                propCategory.setMute(prototype.getMute());
                propCategory.setMinvolume(prototype.getMinvolume());
                propCategory.setMaxvolume(prototype.getMaxvolume());
                propCategory.setVolume(prototype.getVolume());
                propCategory.setDefvolume(prototype.getDefvolume());
                propCategory.setTextenable(prototype.getTextenable());
                propCategory.setTextprofileid(prototype.getTextprofileid());
                propCategory.setTextsourceid(prototype.getTextsourceid());
                link(prop, category, propCategory);
                categories.add(propCategory);
            }
        }
        prop.setAamPropCategories(categories);
    }

    /**
     * {@link #createCategoriesForVolume} followed by saving every new row.
     */
    public static void createAndSaveCategoriesForVolume(AamZone zone, List<NetspkEAamSourceCategory> contentTypes, AamPropCategory prototype,
                                                        AamPropCategoryDao aamPropCategoryDao, AamCategoryDao aamCategoryDao) {
        createCategoriesForVolume(zone, contentTypes, prototype, aamCategoryDao);
        // After the call above, the prop's list holds exactly the new rows, so only they are
        // saved, each one already linked to the prop's id.
        zone.getAamProp().getAamPropCategories().forEach(aamPropCategoryDao::save);
    }

    /**
     * Stores mute as TRUE or FALSE, or DEFAULT for null.
     */
    public static void setMute(Boolean mute, AamPropCategory propCategory) {
        // Example: Boolean.TRUE stores the code of TRUE, Boolean.FALSE the code of FALSE, and null
        // the code of DEFAULT.
        NetspkEAamDefaultBool value = mute == null ? NetspkEAamDefaultBool.DEFAULT
                : (mute ? NetspkEAamDefaultBool.TRUE : NetspkEAamDefaultBool.FALSE);
        propCategory.setMute(value.getCode());
    }

    private static AamProp prepareZoneProp(AamZone zone) {
        // A prop already on the zone is reused; otherwise a new one is created, and the calling
        // method saves it.
        AamProp prop = zone.getAamProp() != null ? zone.getAamProp() : new AamProp();
        // The zone's id becomes the prop's object id, so the zone must have its id before this
        // runs.
        prop.setObjectid(zone.getId());
        prop.setObjecttypeEnum(NetspkEAamPropType.ZONE);
        return prop;
    }

    private static void link(AamProp prop, AamCategory category, AamPropCategory propCategory) {
        // Both the ids and the object references are set, so the row agrees with itself whether it
        // is read through its id columns or its associations.
        propCategory.setPropid(prop.getId());
        propCategory.setAamProp(prop);
        propCategory.setCategoryid(category.getId());
        propCategory.setAamCategory(category);
    }
}
