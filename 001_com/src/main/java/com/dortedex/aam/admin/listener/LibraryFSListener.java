/*
 * Runs one watch loop per thread. Each run registers every library root and all its subfolders
 * with a WatchService, takes the keys that are signalled, and turns their raw events into
 * FSEventType entries on the queue handed in through the setter. The Watch object holds the state
 * of one run: it maps keys to their folders and remembers each folder's identity, so that removals
 * and renames of folders can be told apart from those of files. The library list is read from the
 * database at the start and again whenever the 30-second interval has passed; the same interval
 * also bounds how long a poll blocks.
 */
package com.dortedex.aam.admin.listener;

import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Watches the folders of the libraries on disk, each with all its subfolders, and puts what
 * changes in them into the event queue that LibraryFSEventProcessor works off. The list of
 * libraries is read again every half minute, so a new library or a new root folder is watched
 * without a restart, and a root folder that appears later is picked up then.
 * <p>
 * A rename shows as a removal followed at once by a creation in the same folder; such a pair is
 * reported as one RENAME (RENAME_DIR for a folder). A new folder is reported with every folder
 * inside it, so the files already in them are found.
 */
@Slf4j
@Component
public class LibraryFSListener implements Runnable {

    /**
     * Both the interval between two readings of the library list and the longest a poll blocks, so
     * a quiet loop still wakes at least this often to read the libraries again.
     */
    private static final long LIBRARY_CHECK_MILLIS = 30_000;

    /**
     * Pause after a batch whose last event is a removal, giving the creation of the same rename
     * time to arrive on the same key.
     */
    private static final long RENAME_WAIT_MILLIS = 20;

    private final AamLibraryDao aamLibraryDao;

    /**
     * Must be set before the thread starts; run keeps the value it finds at its start, so setting
     * it later affects only later runs.
     */
    @Setter
    private BlockingQueue<Map.Entry<FSEventType, EventData>> eventQueue;

    public LibraryFSListener(AamLibraryDao aamLibraryDao) {
        this.aamLibraryDao = aamLibraryDao;
    }

    @Override
    public void run() {
        // The queue of this run; a later launch sets a new one for its own thread.
        BlockingQueue<Map.Entry<FSEventType, EventData>> queue = eventQueue;
        // Runs before the new watch service opens, so a loop of an earlier launch with the same
        // thread name is told to stop; that loop ends at its next poll or its next check of the
        // interrupt flag.
        closeOldThreads();
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            Watch watch = new Watch(watchService, queue);
            // Zero makes the first pass read the libraries before any poll.
            long nextLibraryCheck = 0;
            while (!Thread.currentThread().isInterrupted()) {
                if (System.currentTimeMillis() >= nextLibraryCheck) {
                    // A null from readLibraryRoots leaves the watched folders as they are, and the
                    // next reading comes only after another interval.
                    watch.watchLibraries(readLibraryRoots());
                    nextLibraryCheck = System.currentTimeMillis() + LIBRARY_CHECK_MILLIS;
                }
                // Returns as soon as any watched folder has events, or null after the interval;
                // the library check above still runs on time while events keep coming, because it
                // compares clock times.
                WatchKey key = watchService.poll(LIBRARY_CHECK_MILLIS, TimeUnit.MILLISECONDS);
                if (key != null) {
                    watch.process(key);
                }
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller; by the time the catch runs, the try
            // block has already closed the watch service and with it every registration of this
            // run.
            Thread.currentThread().interrupt();
        } catch (IOException | ClosedWatchServiceException e) {
            // ClosedWatchServiceException comes when the service is closed during a poll; either
            // error ends this run, and nothing here restarts it.
            log.error("Library file system listener failed", e);
        }
        log.info("Ending library file system listener thread...");
    }

    /**
     * Root folders of all libraries; null when the libraries cannot be read now.
     */
    private Set<Path> readLibraryRoots() {
        try {
            // Roots are made absolute and normalized so they compare equal to the paths the walk
            // registers, and the set merges libraries that share a root. Libraries without a root
            // path are skipped. Any runtime failure, including a root path the file system
            // rejects, makes the whole reading null rather than a partial set.
            return aamLibraryDao.findAll().stream()
                    .map(AamLibrary::getRootpath)
                    .filter(Objects::nonNull)
                    .map(root -> Path.of(root).toAbsolutePath().normalize())
                    .collect(Collectors.toSet());
        } catch (RuntimeException e) {
            log.warn("Libraries could not be read: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Interrupts listener threads of earlier launches, which carry the same thread name.
     */
    private void closeOldThreads() {
        Thread current = Thread.currentThread();
        // getAllStackTraces covers the live threads; the current thread is excluded by its id,
        // since it carries the same name.
        Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals(current.getName()) && thread.getId() != current.getId())
                .forEach(Thread::interrupt);
    }

    /**
     * The watched folders of one run.
     */
    private static final class Watch {

        private final WatchService watchService;
        private final BlockingQueue<Map.Entry<FSEventType, EventData>> queue;
        /**
         * The folder each key was registered for; event contexts are relative to it, so the events
         * of a key missing here cannot be resolved.
         */
        private final Map<WatchKey, Path> keys = new HashMap<>();
        /**
         * Every watched folder with its identity on disk (see identity); a removed path is a folder
         * when it is listed here.
         */
        private final Map<Path, Object> directories = new HashMap<>();
        /**
         * Library roots watched now; a root nested inside another one may be listed too, its
         * folders also covered by the outer tree.
         */
        private final Set<Path> roots = new HashSet<>();

        private Watch(WatchService watchService, BlockingQueue<Map.Entry<FSEventType, EventData>> queue) {
            this.watchService = watchService;
            this.queue = queue;
        }

        /**
         * Starts watching the roots not watched yet (and existing), stops watching roots that
         * are no library any more. Null leaves everything as it is.
         */
        private void watchLibraries(Set<Path> libraryRoots) {
            if (libraryRoots == null) {
                return;
            }
            // Iterates over a copy because roots is changed inside the loop.
            for (Path root : Set.copyOf(roots)) {
                if (!libraryRoots.contains(root) || !Files.isDirectory(root)) {
                    roots.remove(root);
                    // The folders stay watched when a remaining library root contains this one,
                    // because that root's tree covers them. This includes a root that is still
                    // listed but is no longer a directory; its keys end by themselves once it is
                    // gone. Example: with roots /a and /a/b, dropping /a/b leaves its folders
                    // watched through /a.
                    if (libraryRoots.stream().noneMatch(root::startsWith)) {
                        unwatch(root);
                        // Nested roots lost their keys with unwatch, so they leave roots as well;
                        // one that is still a library is registered again by the loop below in the
                        // same call. Example: dropping /a while /a/b stays removes both here, and
                        // then /a/b is watched anew.
                        roots.removeIf(other -> other.startsWith(root));
                    }
                    log.info("Library folder {} is no longer watched", root);
                }
            }
            for (Path root : libraryRoots) {
                if (!roots.contains(root) && Files.isDirectory(root)) {
                    try {
                        watchTree(root);
                        // Added only after the walk succeeded, so a root that failed is tried
                        // again at the next check.
                        roots.add(root);
                        log.info("Watching library folder {}", root);
                    } catch (IOException e) {
                        log.warn("Library folder {} cannot be watched: {}", root, e.getMessage());
                    }
                }
            }
        }

        private void process(WatchKey key) throws InterruptedException {
            Path dir = keys.get(key);
            // Copied so that the events of the second poll can be appended.
            List<WatchEvent<?>> events = new ArrayList<>(key.pollEvents());
            // The key is handed out at its first event, so the creation that completes a rename
            // may follow a moment after its removal: wait for it briefly.
            if (!events.isEmpty() && events.getLast().kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                Thread.sleep(RENAME_WAIT_MILLIS);
                events.addAll(key.pollEvents());
            }
            // A key not in keys still has its events drained and is reset below, but nothing is
            // reported for them.
            if (dir != null) {
                // An index loop, because a removal paired with the creation after it consumes two
                // events.
                for (int i = 0; i < events.size(); i++) {
                    WatchEvent<?> event = events.get(i);
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        log.warn("Changes in {} were lost: too many at once", dir);
                        continue;
                    }
                    // Past OVERFLOW, every event of a registered key has a Path context, relative
                    // to dir.
                    Path path = dir.resolve((Path) event.context());
                    if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                        created(path);
                    } else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                        // Modifications of folders, and of paths already gone, are not reported.
                        if (Files.isRegularFile(path)) {
                            put(FSEventType.MODIFY, path);
                        }
                    } else if (i + 1 < events.size() && events.get(i + 1).kind() == StandardWatchEventKinds.ENTRY_CREATE
                            && isRename(path, dir.resolve((Path) events.get(i + 1).context()))) {
                        // Only a removal reaches this branch; paired with the creation right after
                        // it in the same folder, it counts as one rename. Example: removing a.txt
                        // and then creating b.txt gives RENAME with [dir/a.txt, dir/b.txt].
                        renamed(path, dir.resolve((Path) events.get(i + 1).context()));
                        // Skips the creation that was just consumed.
                        i++;
                    } else if (directories.containsKey(path)) {
                        // Its watch ends by itself once the folder is gone; events of the files
                        // removed with it may still be on the way.
                        directories.keySet().removeIf(directory -> directory.startsWith(path));
                        put(FSEventType.DELETE_DIR, path);
                    } else {
                        // A path not listed as a folder is taken for a file, since it can no
                        // longer be checked on disk.
                        put(FSEventType.DELETE, path);
                    }
                }
            }
            // reset returns false once the key is no longer valid, because its folder is gone or
            // the key was cancelled; the key is then forgotten. A valid key must be reset before
            // it is signalled again.
            if (!key.reset()) {
                keys.remove(key);
            }
        }

        /**
         * Whether a removal and the creation after it are one rename: a file into a file, a folder
         * into the same folder on disk (the same identity, where the file system gives one), so a
         * folder removed and another one made just after stay two changes.
         */
        private boolean isRename(Path oldPath, Path newPath) {
            // An old path not known as a folder was a file, so the pair counts as a rename unless
            // the new path is a folder.
            if (!directories.containsKey(oldPath)) {
                return !Files.isDirectory(newPath);
            }
            Object identity = directories.get(oldPath);
            try {
                // Without an identity, any creation after a folder's removal counts. A new path
                // that cannot be read, for example because it is already gone again, keeps the two
                // as separate changes.
                return identity == null || identity.equals(identity(Files.readAttributes(newPath, BasicFileAttributes.class)));
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * A folder's file key with its creation time, as a key may be given again to a folder made
         * later; null where the file system has no keys.
         */
        private static Object identity(BasicFileAttributes attrs) {
            // List equality compares both parts, so two identities match only when both the key
            // and the creation time do.
            return attrs.fileKey() == null ? null : List.of(attrs.fileKey(), attrs.creationTime());
        }

        private void created(Path path) {
            // A new folder is walked and registered with everything below it; each folder, the new
            // one first, is reported as CREATE_DIR, and its files are not reported one by one
            // here.
            if (Files.isDirectory(path)) {
                try {
                    for (Path directory : watchTree(path)) {
                        put(FSEventType.CREATE_DIR, directory);
                    }
                } catch (IOException e) {
                    log.warn("New folder {} cannot be watched: {}", path, e.getMessage());
                }
            } else {
                put(FSEventType.CREATE, path);
            }
        }

        private void renamed(Path oldPath, Path newPath) {
            if (Files.isDirectory(newPath)) {
                // The old subtree's keys and directory entries are dropped first, so the new tree
                // registers its entries under the new paths.
                unwatch(oldPath);
                List<Path> watched = List.of();
                try {
                    watched = watchTree(newPath);
                } catch (IOException e) {
                    log.warn("Renamed folder {} cannot be watched: {}", newPath, e.getMessage());
                }
                // Queued before the CREATE_DIR events below, so the rename is seen before the
                // folders under the new name.
                put(FSEventType.RENAME_DIR, oldPath, newPath);
                // Files that came into it before it was watched again are found as in a new folder.
                watched.forEach(directory -> put(FSEventType.CREATE_DIR, directory));
            } else {
                // Anything that is not a folder now is reported as a file rename.
                put(FSEventType.RENAME, oldPath, newPath);
            }
        }

        /**
         * Watches the folder and every folder below it; returns them, the folder first.
         */
        private List<Path> watchTree(Path start) throws IOException {
            List<Path> watched = new ArrayList<>();
            Files.walkFileTree(start, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Each folder is registered before its contents are visited, so the returned
                    // list is in walk order with the start first; an IOException here ends the
                    // walk and reaches the caller.
                    WatchKey key = dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
                    keys.put(key, dir);
                    // The identity comes from the attributes the walk already read; isRename
                    // compares against it later.
                    directories.put(dir, identity(attrs));
                    watched.add(dir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    log.warn("{} cannot be read: {}", file, exc.getMessage());
                    // An entry that cannot be read is skipped, so the rest of the tree is still
                    // watched.
                    return FileVisitResult.CONTINUE;
                }
            });
            return watched;
        }

        /**
         * Stops watching the folder and every folder below it.
         */
        private void unwatch(Path start) {
            // startsWith compares whole name elements, so /a/b covers /a/b/c but not /a/bc;
            // cancelled keys send no more events.
            keys.entrySet().removeIf(entry -> {
                if (entry.getValue().startsWith(start)) {
                    entry.getKey().cancel();
                    return true;
                }
                return false;
            });
            directories.keySet().removeIf(directory -> directory.startsWith(start));
        }

        private void put(FSEventType type, Path... paths) {
            log.debug("Library file system event {} {}", type, List.of(paths));
            // The timestamp is the time of queuing, not the time of the change on disk; List.of
            // makes the path list unmodifiable.
            queue.add(new AbstractMap.SimpleImmutableEntry<>(type, new EventData(List.of(paths), System.currentTimeMillis())));
        }
    }
}
