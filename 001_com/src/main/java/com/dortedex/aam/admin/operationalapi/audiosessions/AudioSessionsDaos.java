/*
 * Groups fourteen DAOs into one immutable holder, so audio-session code receives a single object
 * instead of many separate repository arguments.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamTextSourceDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.orm.dao.SinstatDao;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * The generated constructor takes its arguments in field declaration order, so reordering or
 * inserting fields changes every caller's argument order.
 */
@Getter
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class AudioSessionsDaos {
    AamPlaylistDao aamPlaylistDao;
    AamDevSourceDao aamDevSourceDao;
    AamDevSinkDao aamDevSinkDao;
    AamPlaylistItemDao aamPlaylistItemDao;
    AamCategoryDao aamCategoryDao;
    AamLibraryItemDao aamLibraryItemDao;
    AamZoneDao aamZoneDao;
    AamPropSourceDao aamPropSourceDao;
    /**
     * The type is SinstatDao, but the getter is named after the field, getAamDevSinkStatDao.
     */
    SinstatDao aamDevSinkStatDao;
    AamTextSourceDao aamTextSourceDao;
    AamSiteDao aamSiteDao;
    AamTemporaryDao aamTemporaryDao;
    AamUserDao aamUserDao;
    DbItfActiveInstancesDao dbItfActiveInstancesDao;
}
