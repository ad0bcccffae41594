/*
 * Groups twenty-four DAOs and one SingleFileIntermediateService in a single immutable object, so
 * that one argument carries them all. Lombok's @AllArgsConstructor generates a constructor whose
 * parameters follow the order in which the fields are declared, and @Getter adds one getter per
 * field. The class has no logic and no mutable state.
 */
package com.dortedex.aam.admin.orm.dao.composite;

import com.dortedex.aam.admin.orm.dao.AamColourDao;
import com.dortedex.aam.admin.orm.dao.AamColourMapDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDisDevDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnBindDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSchedEventDao;
import com.dortedex.aam.admin.orm.dao.AamSessionQueueDao;
import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetSourceDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerTimesDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.orm.dao.MediaNetSourceEntryDao;
import com.dortedex.aam.admin.service.intermediate.SingleFileIntermediateService;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The generated constructor is positional, so reordering or inserting fields changes its parameter
 * list and every caller must match it; because every field type here is distinct, a misordered
 * call fails to compile rather than silently swapping dependencies.
 */
@AllArgsConstructor
@Getter
public class TemplateSetDaosComposite {
    private final MediaNetSourceEntryDao mediaNetSourceEntryDao;
    private final AamPgAnnDao aamPgAnnDao;
    private final AamPgAnnBindDao aamPgAnnBindDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamPropSourceDao aamPropSourceDao;
    private final AamPropDao aamPropDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamDevDao aamDevDao;
    private final AamDisDevDao aamDisDevDao;
    private final AamZoneDao aamZoneDao;
    private final AamDevAccessoryDao aamDevAccessoryDao;
    private final AamTmplSetDao aamTmplSetDao;
    private final AamTmplSetSourceDao aamTmplSetSourceDao;
    /**
     * These scheduler, colour, colour-map and template DAO types also appear as direct fields of
     * TemplateDaosComposite, which receives this composite as a separate argument; nothing here
     * requires the two references of each type to be the same instance.
     */
    private final DbItfSchedulersDao dbItfSchedulersDao;
    private final AamSchedEventDao aamSchedEventDao;
    private final AamSessionQueueDao aamSessionQueueDao;
    private final DbItfSchedulerTimesDao dbItfSchedulerTimesDao;
    private final AamColourDao aamColourDao;
    private final AamColourMapDao aamColourMapDao;
    private final AamTmplDao aamTmplDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final AamLibraryItemDao aamLibraryItemDao;
    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
    private final AamPropSetDao aamPropSetDao;
    /**
     * This is the only dependency that is not a DAO; like the others it is final, so it is fixed
     * at construction and can't be replaced afterwards.
     */
    private final SingleFileIntermediateService singleFileIntermediateService;
}
