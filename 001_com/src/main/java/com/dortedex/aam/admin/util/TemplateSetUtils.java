/*
 * Converts a stored template set into its JSON form. Each attached source, taken in sequence
 * order, becomes a single-file library item, a full source entry, or both when requested. Each
 * attached day scheduler becomes a day scheduler JSON. The DAO composite supplies every lookup the
 * converters need.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.template.DaySchedulerJson;
import com.dortedex.aam.admin.api.json.template.TemplateSetJson;
import com.dortedex.aam.admin.db.model.base.AamTmplSetSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamTmplSet;
import com.dortedex.aam.admin.orm.dao.composite.TemplateSetDaosComposite;

import java.util.ArrayList;
import java.util.Comparator;

public class TemplateSetUtils {

    private TemplateSetUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * By default a source recognised as a single file is listed only under single files, not again
     * under sources.
     */
    public static TemplateSetJson convertToTemplateSetJson(AamTmplSet aamTmplSet, TemplateSetDaosComposite templateSetDaosComposite) {
        return convertToTemplateSetJson(aamTmplSet, templateSetDaosComposite, false);
    }

    /**
     * When duplicateSinglefilesIntoSources is true, a source recognised as a single file appears
     * in both the single-file list and the source list.
     */
    public static TemplateSetJson convertToTemplateSetJson(AamTmplSet aamTmplSet, TemplateSetDaosComposite templateSetDaosComposite,
                                                           boolean duplicateSinglefilesIntoSources) {
        TemplateSetJson templateSetJson = new TemplateSetJson();
        templateSetJson.setId(aamTmplSet.getId());
        templateSetJson.setTemplateId(aamTmplSet.getTmplid());
        if (aamTmplSet.getAamTmplSetSources() != null) {
            templateSetJson.setSources(new ArrayList<>());
            // The sort works on the entity's own list in place, so the caller's AamTmplSet is
            // reordered as well. Output follows ascending sequence: sequences 3, 1, 2 give sources
            // in the order 1, 2, 3.
            aamTmplSet.getAamTmplSetSources().sort(Comparator.comparingInt(AamTmplSetSourceBase::getSequence));
            aamTmplSet.getAamTmplSetSources().forEach(aamTmplSetSource -> {
                // A non-null item marks the source as a single file; a null item sends it to the
                // ordinary source conversion below.
                LibraryItemJson libraryItemJson = templateSetDaosComposite.getSingleFileIntermediateService().
                        prepareLibraryItemJson(aamTmplSetSource.getAamDevSource());

                // Singlefile
                if (libraryItemJson != null) {
                    // The single-file list is created only on first use, so it stays null when no
                    // source is a single file. The source list, by contrast, is an empty list
                    // whenever the entity has a source list.
                    if (templateSetJson.getSingleFiles() == null) {
                        templateSetJson.setSingleFiles(new ArrayList<>());
                    }
                    templateSetJson.getSingleFiles().add(libraryItemJson);
                }

                // Source
                if (libraryItemJson == null || duplicateSinglefilesIntoSources) {
                    SourceJson sourceJson = SourceUtil.transformSourceJoined(aamTmplSetSource.getAamDevSource(), templateSetDaosComposite.getMediaNetSourceEntryDao(),
                            templateSetDaosComposite.getAamPgAnnDao(), templateSetDaosComposite.getAamPgAnnBindDao(), templateSetDaosComposite.getAamDevSourceDao(), templateSetDaosComposite.getAamTmplDao(),
                            templateSetDaosComposite.getAamPropDao(), templateSetDaosComposite.getAamDevSinkDao(), templateSetDaosComposite.getAamDevDao(),
                            templateSetDaosComposite.getAamDisDevDao(), templateSetDaosComposite.getAamZoneDao(), templateSetDaosComposite.getAamDevAccessoryDao());
                    templateSetJson.getSources().add(sourceJson);
                }
            });
        }

        // Schedulers stay null when the entity has none; an empty entity list gives an empty JSON
        // list.
        if (aamTmplSet.getDbItfSchedulers() != null) {
            templateSetJson.setSchedulers(new ArrayList<>());
            aamTmplSet.getDbItfSchedulers().forEach(dbItfSchedulers -> {
                DaySchedulerJson daySchedulerJson = SchedulerServiceUtils.transformToDayJson(dbItfSchedulers,
                        templateSetDaosComposite.getAamSchedEventDao(),
                        templateSetDaosComposite.getDbItfSchedulerTimesDao(),
                        templateSetDaosComposite.getAamColourMapDao(),
                        templateSetDaosComposite.getAamColourDao());
                templateSetJson.getSchedulers().add(daySchedulerJson);
            });
        }
        return templateSetJson;
    }

}
