/*
 * Builds the audio file listings exposed by the operational API from the library items and
 * playlist sources in the database. Library items are split into name and folder by file2Json,
 * which AudioFilesProducer also reuses for single change events. Playlists are added as entries
 * that carry only a prefixed id and a name. Items whose result status is PATH_NOT_FOUND are left
 * out of both the full list and the single lookup. Every method runs in a read-only transaction
 * because of the class-level @Transactional.
 */
package com.dortedex.aam.admin.operationalapi.audiofiles;

import static com.dortedex.aam.admin.operationalapi.audiofiles.AudioFiles.PLAYLIST_ID_PREFIX;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static org.springframework.http.HttpStatus.NOT_FOUND;

import com.dortedex.aam.admin.db.model.base.AamLibraryBase;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.enums.AamFsResultStatus;
import com.dortedex.aam.admin.error.LibraryExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.util.AamResultStatusUtil;
import com.dortedex.aam.admin.util.AamTemporaryUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class AudioFilesService {

    private final AamLibraryItemDao aamLibraryItemDao;
    private final AamLibraryDao aamLibraryDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamTemporaryDao aamTemporaryDao;

    /**
     * Splits the item path at its last '/' or '\\' into a file name and a folder that always
     * starts and ends with '/'. For example, "Music\\Pop\\x.wav" gives the name "x.wav" and the
     * path "/Music/Pop/", and "a.mp3" gives the name "a.mp3" and the path "/". When no AudioFiles
     * object is passed in, a new one is created and filled.
     */
    public AudioFiles file2Json(AudioFiles af, Map<Integer, AamLibrary> lib_map, AamLibraryItem item) {
        String path = item.getPath() == null ? "" : item.getPath();
        int i1 = path.lastIndexOf("/");
        int i2 = path.lastIndexOf("\\");
        // Whichever separator comes last wins, so paths that mix '/' and '\\' still split at the
        // final folder.
        if (i1 < i2) {
            i1 = i2;
        }
        String name;
        if (i1 > 0) {
            name = path.substring(i1 + 1);
            path = path.substring(0, i1).replace('\\', '/');
        } else {
            name = path;
            path = "";
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        AamLibrary lib = null;
        if (item.getLibraryid() != null) {
            // Bulk callers pass a preloaded map so they avoid one database lookup per item. A null
            // map falls back to fetching the library by id.
            if (lib_map == null) {
                lib = aamLibraryDao.findById(item.getLibraryid()).orElse(null);
            } else {
                lib = lib_map.get(item.getLibraryid());
            }
        }
        if (af == null) {
             af = new AudioFiles();
        }
        af.setId(Integer.toString(item.getId()));
        af.setName(name);
        af.setPath(path);
        // An unknown or missing library gives an empty library name instead of null.
        af.setLibrary(lib == null ? "" : lib.getName());
        // The duration is truncated to whole milliseconds before being divided into seconds.
        af.setLength(item.getDuration().intValue() / 1000.0);
        return af;
    }

    /**
     * Plain files come first in the result, followed by the playlists.
     */
    public List<AudioFiles> getAudioFiles() {
        List<AudioFiles> result = new ArrayList<>();
        result.addAll(getPureAudioFiles());
        result.addAll(getPlaylists());
        return result;
    }

    private boolean isPlaylistId(String id) {
        return id != null && id.startsWith(PLAYLIST_ID_PREFIX);
    }

    public List<AudioFiles> getPureAudioFiles() {
        List<AamLibrary> libs = aamLibraryDao.findAll();
        // Builds the library-by-id map once, so file2Json can resolve every item's library without
        // further queries.
        Map<Integer, AamLibrary> map = libs.stream().collect(Collectors.toMap(AamLibraryBase::getId, Function.identity()));
        List<AamLibraryItem> aamLibraryItems = aamLibraryItemDao.getAll();
        return aamLibraryItems
                .stream()
                .filter(item -> !AamResultStatusUtil
                        .getResultStatus(item.getResult_type(), item.getResult_id()).equals(AamFsResultStatus.PATH_NOT_FOUND))
                .map(item -> file2Json(null , map, item))
                .toList();
    }

    public List<AudioFiles> getPlaylists() {
        // Get all playlists
        List<AamDevSource> sources = aamDevSourceDao.findSourceByType(NetspkEAamSourceType.PLAYLIST.getCode());
        // Filter temporary playlists
        sources = sources.stream().filter(source -> !AamTemporaryUtil.isTemporarySource(source, aamTemporaryDao)).toList();
        // Playlist entries carry only an id and a name. Length, path and library stay null.
        return sources.stream().map(this::transformToAudioFile).toList();
    }

    private AudioFiles transformToAudioFile(AamDevSource source){
        AudioFiles audioFile = new AudioFiles();

        audioFile.setId(PLAYLIST_ID_PREFIX + source.getId());
        audioFile.setName(source.getName());

        return audioFile;
    }

    public AudioFiles getOneAudioFile(String audioFileId) {
        if (isPlaylistId(audioFileId)) {
            // The prefix is removed and the rest is parsed as a number, so "plst_12" looks up
            // source 12. A non-numeric suffix throws NumberFormatException.
            int playlistId = Integer.parseInt(audioFileId.substring(PLAYLIST_ID_PREFIX.length()));
            AamDevSource source  = aamDevSourceDao.findById(playlistId).orElse(null);
            if (source != null) {
                return transformToAudioFile(source);
            }
            // A missing playlist is reported as a 404 error that carries the requested id.
            throw new AxisErrorException(prepareAxisErrorResponse(LibraryExceptionCodes.AXIS_AAM_PLAYLIST_NOT_FOUND_ID, NOT_FOUND.value(), audioFileId));
        }
        // Any id without the playlist prefix must be numeric, otherwise NumberFormatException is
        // thrown.
        Integer audioFileIdInt = Integer.parseInt(audioFileId);
        AamLibraryItem item = aamLibraryItemDao.findById(audioFileIdInt);
        // A missing item and an item with status PATH_NOT_FOUND both lead to the same 404
        // file-not-found error.
        if (item != null && !AamResultStatusUtil
                .getResultStatus(item.getResult_type(), item.getResult_id()).equals(AamFsResultStatus.PATH_NOT_FOUND)) {
            return file2Json(null,null, item);
        }
        throw new AxisErrorException(prepareAxisErrorResponse(LibraryExceptionCodes.AXIS_AAM_FILE_NOT_FOUND_ID, NOT_FOUND.value(), audioFileId));
    }
}
