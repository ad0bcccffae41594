/*
 * Contract for reading and saving site rows, with or without the prop row attached to each site,
 * and for locating the private leader site.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSite;

import java.util.List;

/**
 * Sites. The private leader site is the one that shares the global prop's UUID.
 */
public interface AamSiteDao {
    /**
     * The private leader site with its prop, read afresh on each call.
     */
    AamSite getPrivateLeaderSite();

    /**
     * The leader site is read afresh on each call, so an implementation may leave this empty.
     */
    void invalidateCache();

    /**
     * Every site with its prop, ordered by id.
     */
    List<AamSite> getAamSites();

    /**
     * Throws NoRecordException when no site has this id.
     */
    AamSite getAamSite(Integer id);

    /**
     * The site with its prop, or null when no site has this id.
     */
    AamSite getAamSiteWithProp(Integer id);

    /**
     * Saves the site row only.
     */
    void saveAamSite(AamSite aamSite);

    /**
     * Saves the site row and its prop.
     */
    void saveAamSiteWithProp(AamSite aamSite);
}
