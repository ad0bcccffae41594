/*
 * Manages "single file" sources, each a temporary PLAYLIST dev source whose playlist holds exactly
 * one library file. The createSrcIfNotExists variants look for an existing temporary source on any
 * playlist containing the file, optionally limited to one with a prop source in a given zone. If
 * none is found, they build a new playlist, source, temporary marker and item.
 * prepareLibraryItemJson reads the file details back from such a source. removeSingleFile and
 * removeSingleFileSourceTmpl detach the source from a template set, then delete the source and its
 * playlist once no scheduler, accessory control or other template set still refers to them. The
 * class declares no transaction of its own.
 */
package com.dortedex.aam.admin.service.intermediate;

import static com.dortedex.aam.admin.error.SchedulerExceptionCodes.AXIS_AAM_MORE_THAN_ONE_ITEM;
import static com.dortedex.aam.admin.util.AamTemporaryUtil.createAamTemporary;
import static com.dortedex.aam.admin.util.AamTemporaryUtil.isTemporarySource;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType.DEV_SOURCE_REF;

import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.template.TemplateSetJson;
import com.dortedex.aam.admin.db.model.base.AamPropSetBase;
import com.dortedex.aam.admin.db.model.base.AamPropSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamTmplSet;
import com.dortedex.aam.admin.db.model.sub.AamTmplSetSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetSourceDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.util.LibraryUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import jakarta.servlet.http.HttpServletResponse;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties( { "aamPlaylistDao", "aamPlaylistItemDao", "aamDevSourceDao", "aamPropSourceDao", "aamCategoryDao",
        "aamLibraryItemDao", "dbItfSchedulersDao", "aamDevAccessoryControlDao", "aamPropSetDao", "aamTmplSetDao", "aamTmplSetSourceDao", "aamSiteDao",
        "aamTemporaryDao", "dbItfActiveInstancesDao", "aamUserDao" }) }))
public class SingleFileIntermediateService {

    private final AamPlaylistDao aamPlaylistDao;

    private final AamPlaylistItemDao aamPlaylistItemDao;

    private final AamDevSourceDao aamDevSourceDao;

    private final AamPropSourceDao aamPropSourceDao;

    private final AamCategoryDao aamCategoryDao;

    private final AamLibraryItemDao aamLibraryItemDao;

    private final DbItfSchedulersDao dbItfSchedulersDao;

    private final AamDevAccessoryControlDao aamDevAccessoryControlDao;

    private final AamPropSetDao aamPropSetDao;

    private final AamTmplSetDao aamTmplSetDao;

    private final AamTmplSetSourceDao aamTmplSetSourceDao;

    private final AamSiteDao aamSiteDao;

    private final AamTemporaryDao aamTemporaryDao;

    private final DbItfActiveInstancesDao dbItfActiveInstancesDao;

    private final AamUserDao aamUserDao;


    // For every playlist containing the file, the PLAYLIST sources pointing at it are collected
    // and only temporary ones are kept. The prop source for this zone and each such source is then
    // looked up. The first prop source found yields the returned source id. A temporary source
    // without a prop source in this zone is not reused, and a new one is created instead. For
    // example, if the file sits in playlists 3 and 8 and temporary source 12 on playlist 8 has a
    // prop source in the zone, the result is 12.
    public int createSrcIfNotExists(LibraryItemJson libraryItemJson, AamZone aamZone, NetspkEAamSourceCategory category) {

        List<Integer> playlistIds = aamPlaylistItemDao.getPlaylistIdsByFileId(libraryItemJson.getId());

        List<List<AamDevSource>> devSourceLists = playlistIds.stream()
                .map(playlistId -> aamDevSourceDao
                        .findSourceByPropId(NetspkEAamSourceType.PLAYLIST, playlistId))
                .toList();

        List<Optional<AamPropSource>> propSourcesOpt = flatten(devSourceLists).stream()
                .filter(aamDevSource -> isTemporarySource(aamDevSource, aamTemporaryDao))
                .map(devSource -> aamPropSourceDao.findByZoneAndSource(aamZone.getId(), devSource.getId())).toList();

        // Absent lookups are dropped, and the remaining order follows the playlist id order
        // returned by the DAO.
        List<AamPropSource> propSources = propSourcesOpt.stream().filter(Optional::isPresent).map(Optional::get).toList();

        if (propSources.isEmpty()) {
            return createDevSource(libraryItemJson, category);
        }
        return propSources.get(0).getSourceid();
    }

    // The playlist is saved first so its generated id can be stored as the source's propid. The
    // source must likewise be saved before it is registered as a DEV_SOURCE_REF temporary, because
    // that registration uses its id.
    private Integer createDevSource(LibraryItemJson libraryItemJson, NetspkEAamSourceCategory category) {
        AamDevSource aamDevSource = new AamDevSource();
        aamDevSource.setTypeEnum(NetspkEAamSourceType.PLAYLIST);

        AamPlaylist aamPlaylist = new AamPlaylist();
        aamPlaylistDao.save(aamPlaylist);
        // The category row is found by the enum's code, and both the entity and its id are set on
        // the source.
        AamCategory aamCategory = aamCategoryDao.getByType(category.getCode());
        aamDevSource.setAamCategory(aamCategory);
        aamDevSource.setPropid(aamPlaylist.getId());
        aamDevSource.setCategoryid(aamCategory.getId());
        aamDevSource.setName(libraryItemJson.getTitle());

        aamDevSourceDao.saveAamDevSource(aamDevSource);
        createAamTemporary(DEV_SOURCE_REF, aamDevSource.getId(), aamSiteDao, aamTemporaryDao, aamUserDao, dbItfActiveInstancesDao);

        // The single item links the file to the new playlist at sequence 1.
        AamPlaylistItem item = new AamPlaylistItem();
        item.setFileid(libraryItemJson.getId());
        item.setPlaylistid(aamPlaylist.getId());
        item.setSequence(1);
        aamPlaylist.setItems(List.of(new AamPlaylistItem()));
        aamPlaylistItemDao.saveItem(item);
        return aamDevSource.getId();
    }

    // Unlike the zone variant, any temporary PLAYLIST source on a playlist containing the file is
    // reused. The search stops at the first playlist, in DAO order, that has one, and falls back
    // to creating a new source.
    public int createSrcIfNotExists(LibraryItemJson libraryItemJson, NetspkEAamSourceCategory category) {

        List<Integer> playlistIds = aamPlaylistItemDao.getPlaylistIdsByFileId(libraryItemJson.getId());

        for (Integer playlistId : playlistIds) {
            List<AamDevSource> aamDevSources = aamDevSourceDao
                    .findSourceByPropId(NetspkEAamSourceType.PLAYLIST, playlistId).stream()
                    .filter(aamDevSource -> isTemporarySource(aamDevSource, aamTemporaryDao)).toList();
            if (!aamDevSources.isEmpty()) {
                return aamDevSources.getFirst().getId();
            }
        }

        return createDevSource(libraryItemJson, category);
    }

    // Returns null for a non-temporary source or an empty playlist. It throws the 503 error when
    // the playlist holds more than one item, and otherwise describes the single file.
    public LibraryItemJson prepareLibraryItemJson(AamDevSource aamDevSource) {
        LibraryItemJson libraryItemJson = null;
        if (isTemporarySource(aamDevSource, aamTemporaryDao)) {
            List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());
            if (items == null || items.isEmpty()) {
                return null;
            }
            if (items.size() != 1) {
                throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_MORE_THAN_ONE_ITEM,
                        HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                        aamDevSource.getPropid()));
            }
            libraryItemJson = createLibraryItemJson(items);
        }
        return libraryItemJson;
    }

    // The id is always taken from the item's file id, even when no library row exists, in which
    // case the other fields stay unset. A null title falls back to a title derived from the path,
    // and a null duration stays null.
    private LibraryItemJson createLibraryItemJson(List<AamPlaylistItem> items) {
        AamPlaylistItem playlistItem = items.get(0);
        LibraryItemJson libraryItemJson = new LibraryItemJson();
        libraryItemJson.setId(playlistItem.getFileid());
        AamLibraryItem libItem = aamLibraryItemDao.findById(playlistItem.getFileid());
        if (libItem != null) {
            libraryItemJson.setTitle(libItem.getTitle() != null ? libItem.getTitle() : LibraryUtil.getFileTitle(libItem.getPath()));
            libraryItemJson.setPath(libItem.getPath());
            libraryItemJson.setLibraryId(libItem.getLibraryid());
            libraryItemJson.setArtist(libItem.getArtist());
            libraryItemJson.setAlbum(libItem.getAlbum());
            libraryItemJson.setDuration(libItem.getDuration() == null ? null : libItem.getDuration().doubleValue());
        }
        return libraryItemJson;
    }

    // Concatenates the inner lists in order into a new mutable list.
    private static <T> List<T> flatten(List<List<T>> lists) {
        List<T> result = new ArrayList<>();
        for (List<T> list : lists) {
            for (T item : list) {
                result.add(item);
            }
        }
        return result;
    }

    // Does nothing when the template set JSON has no source list. Every temporary source on a
    // playlist containing the file is removed from the JSON sources. The AtomicReference lets the
    // lambda record the last such source visited, and only that last one is also removed from the
    // new template set's sources.
    public void removeSingleFile(LibraryItemJson libraryItemJson, TemplateSetJson templateSetJson, AamTmplSet aamTmplSetNew) {
        if (templateSetJson.getSources() != null) {
            AtomicReference<AamDevSource> aamDevSource = new AtomicReference<>();
            aamPlaylistItemDao.getPlaylistIdsByFileId(libraryItemJson.getId()).forEach(
                    playlistId -> aamDevSourceDao.findSourceByPropId(NetspkEAamSourceType.PLAYLIST, playlistId)
                            .stream().filter(ads -> isTemporarySource(ads, aamTemporaryDao)).forEach(
                                    aamDevSourceCandidate -> {
                                        templateSetJson.getSources().removeIf(sourceJson -> sourceJson.getId().equals(aamDevSourceCandidate.getId()));
                                        aamDevSource.set(aamDevSourceCandidate);
                                    }));
            if (aamDevSource.get() != null) {
                templateSetJson.getSources().removeIf(sourceJson -> sourceJson.getId().equals(aamDevSource.get().getId()));
                // The int id is cast to long so that equals compares Long with Long; comparing a
                // Long with an Integer would always be false.
                aamTmplSetNew.getAamTmplSetSources().removeIf(aamTmplSetSource -> aamTmplSetSource.getSourceid().equals((long) aamDevSource.get().getId()));
            }


        }
    }

    // Works only on temporary sources. It gathers every remaining reference: schedulers on this
    // source's prop sources and prop sets, accessory controls on its prop sources, and template
    // set links other than templateSetId. The source is deleted when none remain. The playlist and
    // its items go when no PLAYLIST source still points at the playlist and no other template set
    // link exists.
    public void removeSingleFileSourceTmpl(AamDevSource aamDevSource, Long templateSetId) {
        if (isTemporarySource(aamDevSource, aamTemporaryDao)) {

            AamPlaylist playlist = aamPlaylistDao.getPlaylist(aamDevSource.getPropid());
            List<AamPlaylistItem> playlistItems = aamPlaylistItemDao.getPlaylistItems(playlist.getId());
            List<AamPropSource> propSources = aamPropSourceDao.findByDevSource(aamDevSource.getId());
            // Both lists start empty so the emptiness check works when the source has no prop
            // sources.
            List<DbItfSchedulers> schedulers = new ArrayList<>();
            List<AamDevAccessoryControl> controls = new ArrayList<>();
            if (propSources != null && !propSources.isEmpty()) {
                schedulers = dbItfSchedulersDao.loadByPropSourceIds(propSources.stream().map(AamPropSourceBase::getId).toList());
                controls = flatten(propSources.stream().map(
                        propSource -> aamDevAccessoryControlDao.loadByPropSourceId(propSource.getId())).toList());
            }

            List<AamPropSet> propSets = aamPropSetDao.findByDevSource(aamDevSource.getId());
            if (propSets != null && !propSets.isEmpty()) {
                schedulers.addAll(dbItfSchedulersDao.loadByPropSetIds(propSets.stream().map(AamPropSetBase::getId).toList()));
            }
            List<AamTmplSetSource> aamTmplSetSources = aamTmplSetSourceDao.getBySourceId(aamDevSource.getId());
            // The template set being edited is excluded; for example, links to sets 4 and 9 with
            // templateSetId 4 leave [9], so the source is kept.
            aamTmplSetSources.removeIf(aamTmplSetSource -> templateSetId.equals(aamTmplSetSource.getTmplsetid()));
            if (schedulers.isEmpty() && controls.isEmpty() && aamTmplSetSources.isEmpty()) {
                aamDevSourceDao.deleteAamDevSource(aamDevSource.getId());
            }
            // Queried after the possible source delete above, so a playlist whose only source was
            // just removed comes back empty here.
            List<AamDevSource> remainingSourcesOnPlaylist =
                    aamDevSourceDao.findSourceByPropId(NetspkEAamSourceType.PLAYLIST, playlist.getId());
            if (remainingSourcesOnPlaylist.isEmpty() && aamTmplSetSources.isEmpty()) {
                // Items are deleted before their playlist.
                playlistItems.forEach(aamPlaylistItemDao::deleteItem);
                aamPlaylistDao.delete(playlist.getId());
            }
        }
    }
}
