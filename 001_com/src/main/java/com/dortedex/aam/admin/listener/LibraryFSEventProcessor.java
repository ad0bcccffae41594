/*
 * Keeps the library item table in step with the file system by consuming events that a listener
 * puts on a shared blocking queue. The launcher injects the queue through the setter and then
 * starts run on its own thread. Run first interrupts any other thread with the same name, does a
 * full refresh through LibraryService, and then loops, polling events and dispatching them by type
 * to create, update, delete or rename handlers. Each handler maps an absolute path to the library
 * whose root contains it and works with the path relative to that root. The processing flag, read
 * through isReady, is true while the startup refresh runs or events remain queued.
 */
package com.dortedex.aam.admin.listener;

import com.dortedex.aam.admin.api.json.LibraryFolderJson;
import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.notification.LibraryFolderNotificationProducer;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.service.LibraryService;
import com.dortedex.aam.admin.service.LibraryServiceImpl;
import com.dortedex.aam.admin.util.AamTemporaryUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import cz.nn.netspeaker.common.gen.enums.AppEResultType;
import cz.nn.netspeaker.common.gen.enums.FsEResult;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.util.SpringEnv;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LibraryFSEventProcessor implements Runnable {
    //TODO delete all root directories?
    public static final String THREAD_NAME = "File processor thread";

    private final AamLibraryDao aamLibraryDao;
    private final AamLibraryItemDao aamLibraryItemDao;
    private final LibraryService libraryService;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final AamPlaylistDao aamPlaylistDao;
    private final Environment environment;
    /**
     * True while work is pending or in progress; written only by the processor thread and read
     * through isReady by other threads.
     */
    private final AtomicBoolean processing;
    /**
     * Set by resetQueue from another thread and consumed by run at the start of its next loop
     * pass.
     */
    private final AtomicBoolean resetQueue;

    /**
     * Must be set before run starts, because run uses it without a null check.
     */
    @Setter
    private BlockingQueue<Map.Entry<FSEventType, EventData>> eventQueue;

    /**
     * Shared by every instance; while false, events are still polled from the queue but then
     * dropped without being handled.
     */
    @Getter
    public static final AtomicBoolean enabled = new AtomicBoolean(true);
    private final LibraryFolderNotificationProducer libraryFolderNotificationProducer;
    private final AamTemporaryDao aamTemporaryDao;

    @Autowired
    public LibraryFSEventProcessor(AamLibraryDao aamLibraryDao, AamLibraryItemDao aamLibraryItemDao, Environment environment, LibraryService libraryService,
            AamDevSourceDao aamDevSourceDao, AamPlaylistItemDao aamPlaylistItemDao, AamPlaylistDao aamPlaylistDao, LibraryFolderNotificationProducer libraryFolderNotificationProducer,
                                   AamTemporaryDao aamTemporaryDao
    ) {
        this.aamLibraryDao = aamLibraryDao;
        this.aamLibraryItemDao = aamLibraryItemDao;
        this.libraryService = libraryService;
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamPlaylistItemDao = aamPlaylistItemDao;
        this.environment = environment;
        this.aamPlaylistDao = aamPlaylistDao;
        this.aamTemporaryDao = aamTemporaryDao;
        this.processing = new AtomicBoolean(false);
        this.resetQueue = new AtomicBoolean(false);
        this.libraryFolderNotificationProducer = libraryFolderNotificationProducer;
    }

    @Override
    public void run() {
        // Interrupting earlier processors makes their poll throw InterruptedException, so only
        // this thread keeps consuming events.
        closeOldThreads();
        processing.set(true);
        try {
            // A failed refresh is only logged, and the event loop starts anyway.
            libraryService.refreshFiles();
        } catch (Exception e) {
            log.error("Error when firstly refreshing FS", e);
        }
        processing.set(false);
        try {
            while (true) {
                // getAndSet consumes the request, so one resetQueue call clears the queue once;
                // the clear happens only after the previous poll has returned, which can take up
                // to two minutes.
                if (resetQueue.getAndSet(false)) {
                    eventQueue.clear();
                    log.info("Library event queue cleared.");
                }
                try {
                    // Waits at most two minutes and returns null on timeout, which loops back so
                    // that a pending reset is noticed.
                    Map.Entry<FSEventType, EventData> event = eventQueue.poll(2, TimeUnit.MINUTES); // TODO velikost fronty zaloguj kdyz je kratsi
                    if (event != null && enabled.get()) {
                        processing.set(true);
                        log.debug(MessageFormat.format("Processing event {0} of file {1}", event.getKey(), event.getValue()));

                        EventData eventData = event.getValue();
                        switch (event.getKey()) {
                            // The polled entry is already out of the queue; after the file is
                            // handled, the callback removes any further queued entry equal to it.
                            case CREATE -> createLibraryItem(eventData, () -> eventQueue.remove(event));
                            case CREATE_DIR -> createFilesInDir(eventData.path().get(0));
                            case MODIFY -> modifyLibraryItem(eventData, () -> eventQueue.remove(event));
                            case DELETE -> deleteFileFromDb(eventData);
                            case DELETE_DIR -> deleteAllInDirFromDb(eventData.path().get(0));
                            case RENAME -> renameLibraryItem(eventData);
                            case RENAME_DIR -> renameDir(eventData.path());
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    log.error("Exception occured during event processing!!", e);
                } finally {
                    // Recomputed after every pass, so isReady turns true only once the queue is
                    // empty and no event is being handled.
                    processing.set(!eventQueue.isEmpty());
                }
            }
        } catch (InterruptedException e) {
            // Interruption, from closeOldThreads or from shutdown, is the only way out of the
            // loop; queued events are discarded and the interrupt flag is restored.
            log.error("Ending library file system event processor thread...");
            eventQueue.clear();
            Thread.currentThread().interrupt();
        }
    }


    /**
     * True when the processor is idle, so callers can poll it to wait until queued file events
     * have been applied.
     */
    public boolean isReady() {
        return !processing.get();
    }

    public void resetQueue() {
        //here only for integration testing
        if (SpringEnv.isTest(environment)) {
            resetQueue.set(true);
        }
    }

    private void createLibraryItem(EventData eventData, Runnable removeEvent) throws IOException {
        processEventAndRemove(eventData.path().get(0), removeEvent, eventData.timestamp());
    }

    /**
     * Used for directory listings: with no timestamp the last-modified check is skipped, and no
     * queue entry is removed.
     */
    private void createLibraryItem(Path path) throws IOException {
        processEventAndRemove(path, null, null);
    }

    private void modifyLibraryItem(EventData eventData, Runnable removeEvent) throws IOException {
        processEventAndRemove(eventData.path().get(0), removeEvent, eventData.timestamp());
    }

    private void processEventAndRemove(Path path, Runnable removeEvent, Long timestamp) throws IOException {
        // Skips files without a supported suffix and stale events: an event whose timestamp is
        // older than the file's current last-modified time is ignored and its duplicates stay
        // queued. A missing file makes getLastModifiedTime throw IOException, which run logs.
        if (isSupported(path) && (timestamp == null || timestamp >= Files.getLastModifiedTime(path).toMillis())) {
            AamLibrary lib = getLibraryEntry(path);
            if (lib != null) {
                Integer libId = lib.getId(); // TODO zmena pri zmene folderu DLNA nebo pod sebouse se rusi knihova u tech overit, je to spravne ze se uz dale nelistuji?
                // Drops the root's name elements, e.g. root /music and file /music/rock/a.mp3 give
                // rock/a.mp3.
                String itemPath = path.subpath(Path.of(lib.getRootpath()).getNameCount(), path.getNameCount()).toString();
                // Reuses the row for this path if one exists, so CREATE and MODIFY both act as an
                // upsert; otherwise a new item is saved.
                AamLibraryItem libItem = aamLibraryItemDao.findFilesByLibIdAndPaths(libId, List.of(itemPath)).stream().findFirst().orElse(new AamLibraryItem());
                libItem.setLibraryid(libId);
                libItem.setPath(itemPath);
                saveLibraryItem(libItem);
            }
            // Runs even when no library contains the path, because the event itself was handled.
            if (removeEvent != null) {
                removeEvent.run();
            }
        }
    }

    //TODO upravit renameDir tak aby fungoval i kdyz je obsah uvnipr ftp
    private void renameLibraryItem(EventData eventData) {
        // Index 0 is the old path and index 1 the new one; both are made relative to the root of
        // the library found for the old path.
        Path oldPath = eventData.path().get(0);
        Path newPath = eventData.path().get(1);

        AamLibrary lib = getLibraryEntry(oldPath); // TODO zmena pri zmene folderu DLNA nebo pod sebouse se rusi knihova u tech overit, je to spravne ze se uz dale nelistuji?
        if (lib != null) {
            Integer libId = lib.getId();

            String oldItemPath = oldPath.subpath(Path.of(lib.getRootpath()).getNameCount(), oldPath.getNameCount()).toString();
            String newItemPath = newPath.subpath(Path.of(lib.getRootpath()).getNameCount(), newPath.getNameCount()).toString();
            // Nothing changes when the old path has no row.
            aamLibraryItemDao.findFilesByLibIdAndPaths(libId, List.of(oldItemPath)).stream().findFirst().ifPresent(libraryItem -> {
                libraryItem.setPath(newItemPath);
                saveLibraryItem(libraryItem);

                // Only temporary playlist sources are renamed, and only the first one found per
                // playlist.
                List<Integer> playListIds = aamPlaylistItemDao.getPlaylistIdsByFileId(libraryItem.getId());
                playListIds.forEach(playListId ->
                    aamDevSourceDao.findSourceByPropId(NetspkEAamSourceType.PLAYLIST, playListId).stream()
                            .filter(aamDevSource -> AamTemporaryUtil.isTemporarySource(aamDevSource, aamTemporaryDao))
                            .findFirst().ifPresent(aamDevSource -> {
                                // Source name is the last segment after the system's separator,
                                // e.g. "a\b.mp3" gives "b.mp3" on Windows. Paths without a
                                // separator are used whole.
                                aamDevSource.setName(newItemPath.contains(File.separator) ? StringUtils.substringAfterLast(newItemPath, File.separator) : newItemPath);
                                aamDevSourceDao.updateAamDevSource(aamDevSource);
                            })
                );
            });
        }

    }

    /**
     * Moves every item found under the old directory to the new directory name; when none is
     * found, it only notifies clients about the renamed folder.
     */
    private void renameDir(List<Path> paths) throws JsonProcessingException {
        AamLibrary lib = getLibraryEntry(paths.get(0)); // TODO zmena pri zmene folderu DLNA nebo pod sebouse se rusi knihova u tech overit, je to spravne ze se uz dale nelistuji?
        if (lib != null) {
            String dir = paths.get(0).subpath(Path.of(lib.getRootpath()).getNameCount(), paths.get(0).getNameCount()).toString();
            String renamedDir = paths.get(1).subpath(Path.of(lib.getRootpath()).getNameCount(), paths.get(1).getNameCount()).toString();

            // Backslashes are doubled before the query, e.g. the Windows directory a\b is passed
            // as a\\b.
            List<AamLibraryItem> libItems = aamLibraryItemDao.findFilesByLibIdAndDirectory(lib.getId(), StringUtils.replace(dir, "\\", "\\\\"));     //handling windows path format

            if (libItems.isEmpty()) {
                LibraryFolderJson libraryFolderJson = new LibraryFolderJson();
                libraryFolderJson.setPath(paths.get(1).toString());
                sendWsMessage(libraryFolderJson, FSEventType.RENAME_DIR);
            } else {
                libItems.forEach(libItem -> { // TODO zmení to aj parenta aj dalsi dirousable. je to spravne?
                    // Only the file name is kept under the renamed directory, e.g. "old\x.mp3"
                    // under "new" becomes "new\x.mp3" (with the system's separator).
                    String newPath = renamedDir + File.separator + (StringUtils.substringAfterLast(libItem.getPath(), File.separator));
                    libItem.setPath(newPath);
                    saveLibraryItem(libItem);
                });
            }
        }
    }

    /**
     * Every save resets the URL flag, duration, album, title, artist and result fields, so any
     * metadata stored earlier for the item is cleared.
     */
    private void saveLibraryItem(AamLibraryItem libItem) {
        libItem.setUrl(false);
        libItem.setDuration(0);
        libItem.setAlbum(null);
        libItem.setTitle(null);
        libItem.setArtist(null);
        libItem.setResult_id(0);
        libItem.setResult_type(0);
        aamLibraryItemDao.save(libItem);
    }

    private void createFilesInDir(Path path) throws IOException {
        // A DirectoryStream hands out only one iterator, so emptiness is tested on one stream and
        // the entries are read from a second one.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            if (!stream.iterator().hasNext()) {
                LibraryFolderJson libraryFolderJson = new LibraryFolderJson();
                libraryFolderJson.setPath(path.toString());
                // An empty directory yields no items, so only a folder notification is sent.
                sendWsMessage(libraryFolderJson, FSEventType.CREATE_DIR);
                return;
            }
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path path1 : stream) {
                // Only direct entries are handled; subdirectories are not entered, and entries
                // without a supported suffix are skipped by processEventAndRemove.
                createLibraryItem(path1);
            }
        }
    }

    private void deleteFileFromDb(EventData eventData) {
        Path path = eventData.path().get(0);
        AamLibrary lib = getLibraryEntry(path); // TODO zmena pri zmene folderu DLNA nebo pod sebouse se rusi knihova u tech overit, je to spravne ze se uz dale nelistuji?
        if (lib != null) {
            Integer libId = lib.getId();
            String itemPath = path.subpath(Path.of(lib.getRootpath()).getNameCount(), path.getNameCount()).toString();
            // The row is removed only if the file is really gone when the event is processed, so a
            // file recreated in the meantime keeps its row.
            aamLibraryItemDao.findFilesByLibIdAndPaths(libId, List.of(itemPath)).stream().filter(libItem -> !Files.exists(path)).findFirst()
                    .ifPresent(libItem -> deleteOrUpdateLibItem(libItem, lib.getSyncdel()));
        }
    }

    private void deleteAllInDirFromDb(Path path) throws IOException {
        AamLibrary lib = getLibraryEntry(path); // TODO zmena pri zmene folderu DLNA nebo pod sebouse se rusi knihova u tech overit, je to spravne ze se uz dale nelistuji?
        if (lib != null) {
            Integer libId = lib.getId();
            String dir = StringUtils.replace(path.subpath(Path.of(lib.getRootpath()).getNameCount(), path.getNameCount()).toString(), "\\", "\\\\");     //handling windows path format
            // The directory is matched with the system's separator appended.
            List<AamLibraryItem> libItems = aamLibraryItemDao.findFilesByLibIdAndDirectory(libId, dir + File.separator);
            // With no items below the directory, clients are only told that the folder was
            // deleted.
            if (libItems.isEmpty()) {
                LibraryFolderJson libraryFolderJson = new LibraryFolderJson();
                libraryFolderJson.setPath(path.toString());
                sendWsMessage(libraryFolderJson, FSEventType.DELETE_DIR);
            } else {
                libItems.forEach(aamLibraryItem -> deleteOrUpdateLibItem(aamLibraryItem, lib.getSyncdel()));
            }
        }
    }

    /**
     * delete comes from the library's syncdel setting: true removes the row, while false keeps it
     * marked with an FS PATH_NOT_FOUND result. Temporary playlists that hold the file are removed
     * in both cases.
     */
    private void deleteOrUpdateLibItem(AamLibraryItem libItem, boolean delete) {
        removeSinglefilePlaylist(libItem);
        if (delete) {
            aamLibraryItemDao.delete(libItem.getId());
        } else {
            libItem.setResultTypeEnum(AppEResultType.FS);
            libItem.setResult_id(FsEResult.PATH_NOT_FOUND.getCode());
            aamLibraryItemDao.save(libItem);
        }
    }

    private void removeSinglefilePlaylist(AamLibraryItem libItem) {
        // For each playlist containing the file, the first temporary playlist source is removed
        // together with its playlist and that playlist's items; other sources stay.
        List<Integer> playListIds = aamPlaylistItemDao.getPlaylistIdsByFileId(libItem.getId());
        playListIds.forEach(playListId ->
                aamDevSourceDao.findSourceByPropId(NetspkEAamSourceType.PLAYLIST, playListId).stream()
                    .filter(aamDevSource -> AamTemporaryUtil.isTemporarySource(aamDevSource, aamTemporaryDao))
                    .findFirst().ifPresent(aamDevSource -> {
                        aamPlaylistDao.delete(aamDevSource.getPropid());
                        List<AamPlaylistItem> plstItems = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());
                        if (plstItems != null && !plstItems.isEmpty()) {
                            plstItems.forEach(plstItem -> aamPlaylistItemDao.deleteItem(plstItem.getId()));
                        }
                        aamDevSourceDao.deleteAamDevSource(aamDevSource.getId());
                    })
        );
    }

    /**
     * True when the path string ends with any supported suffix, in any letter case.
     */
    private boolean isSupported(Path path) {
        // An AtomicBoolean is used because the lambda cannot assign a local variable; every suffix
        // is checked, with no early exit.
        AtomicBoolean result = new AtomicBoolean(false);
        LibraryServiceImpl.SUPPORTED_SUFFIXES.forEach(suffix -> {
            if (path.toString().toLowerCase(Locale.ROOT).endsWith(suffix)) {
                result.set(true);
            }
        });
        return result.get();
    }

    // returns the first library whose root directory contains the given path
    private AamLibrary getLibraryEntry(Path path) {
        // Reads all libraries on every call; when roots nest, the list order from findAll decides
        // which library is chosen. Path.startsWith compares whole name elements, so root /music
        // does not match /musical/a.mp3.
        List<AamLibrary> aamLibraryList = aamLibraryDao.findAll();
        return aamLibraryList.stream().filter(item -> path.startsWith(item.getRootpath())).findFirst().orElse(null);
    }

    private void closeOldThreads() {
        // Looks at every live thread in the JVM and interrupts those named THREAD_NAME, except the
        // current thread.
        Set<Thread> activeThreads = Thread.getAllStackTraces().keySet();
        activeThreads
                .stream()
                .filter(thread -> thread.getName().equals(THREAD_NAME) && thread.getId() != Thread.currentThread().getId())
                .forEach(Thread::interrupt);
    }

    /**
     * Used only for folder events that change no items: an empty new directory, or a renamed or
     * deleted directory with no items under it.
     */
    private void sendWsMessage(LibraryFolderJson msg, FSEventType fsEventType) throws JsonProcessingException {
        libraryFolderNotificationProducer.processFs(msg, fsEventType);
    }
}
