/*
 * Manages media libraries: the database rows for each library and its items, and the directory
 * tree under each library's root path. Most requests first resolve the root through
 * getLibRootPathOrThrowNotFound and check the requested path against it. The listing and search
 * methods then build items from the disk and merge in database details: ids, durations, playlist
 * ids and announcement use. An upload copies the file and then polls a static notification queue
 * and the database until the item shows up as processed; otherwise it deletes the file. Deletion
 * expands the requested paths, deletes files before their directories, and reports a status for
 * each entry. refreshFiles reconciles every library's rows with the disk through a path-to-id map.
 */
package com.dortedex.aam.admin.service;

import static com.dortedex.aam.admin.enums.AamDeleteFileStatus.ACCESS_DENIED;
import static com.dortedex.aam.admin.enums.AamDeleteFileStatus.BLOCKED;
import static com.dortedex.aam.admin.enums.AamDeleteFileStatus.DELETED;
import static com.dortedex.aam.admin.enums.AamDeleteFileStatus.USED_IN_PLAYLIST;
import static com.dortedex.aam.admin.error.LibraryExceptionCodes.*;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static java.util.stream.Collectors.toMap;

import com.dortedex.aam.admin.api.json.LibraryDeleteFileResultJson;
import com.dortedex.aam.admin.api.json.LibraryDeleteFilesJson;
import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.LibraryJson;
import com.dortedex.aam.admin.api.json.LibrarySearchJson;
import com.dortedex.aam.admin.api.json.LibraryUrlItemJson;
import com.dortedex.aam.admin.db.model.base.AamPgAnnItemBase;
import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.enums.AamDeleteFileStatus;
import com.dortedex.aam.admin.enums.AamGeneralResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatus;
import com.dortedex.aam.admin.mapper.LibraryMapper;
import com.dortedex.aam.admin.notification.QueueNotificationProducer;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.util.AamResultStatusUtil;
import com.dortedex.aam.admin.util.LibraryUtil;
import com.dortedex.aam.admin.util.ObjectFilter;
import com.dortedex.aam.admin.util.ObjectFilterFactory;
import com.google.common.base.CharMatcher;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.validation.Verify;
import cz.nn.netspeaker.common.gen.enums.AppEResultType;
import cz.nn.netspeaker.common.gen.enums.FsEResult;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Flux;

/**
 * Implementation of {@link LibraryService}
 */
@Slf4j
@Service
@Transactional(readOnly = true)
public class LibraryServiceImpl implements LibraryService {

    /**
     * Supported file suffixes.
     */
    public static final List<String> SUPPORTED_SUFFIXES = List.of("mp3", "mp4", "mpeg", "aac", "wma", "ogg", "flac", "wav");

    /**
     * ../
     */
    public static final String DIR_UP_STRING_1 = "../";

    /**
     * ..\
     */
    public static final String DIR_UP_STRING_2 = "..\\";

    /**
     * libraryItemDao and aamLibraryItemDao (below) have the same DAO type, are both set by the
     * constructor, and are used side by side by the methods.
     */
    private final AamLibraryDao libraryDao;
    private final AamLibraryItemDao libraryItemDao;
    private final AamPlaylistItemDao playlistItemDao;
    private final AamSiteDao siteDao;
    private final LibraryMapper mapper;

    private final AamLibraryItemDao aamLibraryItemDao;

    private final AamPgAnnItemDao aamPgAnnItemDao;

    private final AamPgAnnDao aamPgAnnDao;

    @Autowired
    private RestTemplate restTemplate;

    private static final String LIB_ID_PAR = "libraryItem.libraryId";
    private static final String TITLE_PAR = "libraryItem.title";
    private static final String ARTIST_PAR = "libraryItem.artist";
    private static final String PATH_PAR = "libraryItem.path";

    /**
     * Spring constructor
     *
     * @param libraryDao       DAO
     * @param libraryItemDao   DAO
     * @param playlistItemDao  DAO
     * @param siteDao          DAO
     * @param mapper           mapper
     * @param aamLibraryItemDao DAO for getting library item for filtering
     * @param aamPgAnnItemDao  dao
     * @param aamPgAnnDao dao
     */
    public LibraryServiceImpl(AamLibraryDao libraryDao,
            AamLibraryItemDao libraryItemDao,
            AamPlaylistItemDao playlistItemDao,
            AamSiteDao siteDao,
            LibraryMapper mapper,
            AamLibraryItemDao aamLibraryItemDao,
            AamPgAnnItemDao aamPgAnnItemDao,
            AamPgAnnDao aamPgAnnDao
    ) {
        this.libraryDao = libraryDao;
        this.libraryItemDao = libraryItemDao;
        this.playlistItemDao = playlistItemDao;
        this.siteDao = siteDao;
        this.mapper = mapper;
        this.aamLibraryItemDao = aamLibraryItemDao;
        this.aamPgAnnItemDao = aamPgAnnItemDao;
        this.aamPgAnnDao = aamPgAnnDao;
    }

    @Override
    public List<LibraryJson> listLibraries() {
        log.debug("Listing libraries");
        // Each library entity is mapped as it is; unlike getLibrary, nothing here checks the disk.
        return libraryDao.findAll().stream().map(mapper::asJson).toList();
    }

    @Override
    public LibraryJson getLibrary(int libId) {
        log.debug("Getting library {}", libId);
        LibraryJson libJson = libraryDao.findById(libId).map(mapper::asJson).orElseThrow(() -> new AxisErrorException(
                new AxisErrorResponse("Library with ID = " + libId + " not found", HttpStatus.NOT_FOUND)));
        // The available flag is computed from the disk on every call. A missing root, or one that
        // is not a directory, gives false rather than an error.
        libJson.setAvailable(Files.isDirectory(Path.of(libJson.getPath())));
        return libJson;
    }

    /**
     * Writing methods override the class-level read-only transaction with a writable one. On
     * SaveException, Spring Retry repeats the whole call, with the attempt count and delay read
     * from the datasource retry properties.
     */
    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(
            delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public int createLibrary(LibraryJson libraryJson, boolean createPath) {
        log.debug("Creating library ({} path creation): {}", createPath ? "with" : "without", libraryJson);

        String rootPath = libraryJson.getPath();
        // The ".." check runs before any directory is created, so a rejected path leaves the disk
        // untouched.
        checkNotDirUp(rootPath);

        if (createPath) {
            // Files.createDirectories also creates missing parents, and an existing directory is
            // not an error, so an existing folder can become a library root.
            createDirectories(rootPath);
        }

        AamLibrary aamLib = mapper.asEntity(libraryJson);
        AamSite site = siteDao.getPrivateLeaderSite();
        // Clearing the id makes save insert a new row even when the incoming JSON carried an id.
        aamLib.setId(null);
        // The site always comes from the private leader site; no site in the request is used.
        aamLib.setSiteid(site.getId());
        // With syncdel false, refreshFiles marks rows of missing files as PATH_NOT_FOUND instead
        // of deleting them.
        aamLib.setSyncdel(Boolean.FALSE);
        libraryDao.save(aamLib);
        log.info("Library {} was created.", aamLib.getId());
        // The id is read after save, which fills it on the entity.
        return aamLib.getId();
    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(
            delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void updateLibraryRootPath(int libId, String newRootPath, boolean createPath) {
        log.debug("Updating library {} root path ({} path creation): {}", libId, createPath ? "with" : "without", newRootPath);
        // orElseThrow without a supplier throws NoSuchElementException here, not the 404
        // AxisErrorException that getLibrary uses.
        AamLibrary aamLib = libraryDao.findById(libId).orElseThrow();
        checkNotDirUp(newRootPath);
        if (createPath) {
            createDirectories(newRootPath);
        }
        // Without createPath, the new root is not checked for existence; later calls find out
        // through getLibRootPathOrThrowNotFound, which then answers 503.
        aamLib.setRootpath(newRootPath);
        log.info("Root path of library {} updated", libId);
        libraryDao.save(aamLib);
    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(
            delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deleteLibrary(int libId) {
        log.debug("Deleting library {}", libId);
        // Answers 404 before the delete when the id has no row.
        checkLibrary(libId);
        libraryDao.delete(libId);
        log.info("Library {} deleted.", libId);
    }

    /**
     * List all files/dirs in requested directory
     *
     * @param libId    lib ID
     * @param libPath    directory within library
     * @param pageable pageable
     * @return page of files
     */
    @Override
    public Page<LibraryItemJson> listFiles(int libId, final String libPath, Pageable pageable) {
        log.debug("Listing files of library {} (path = {})", libId, libPath);
        // Fails with 404 for an unknown library and 503 when its root is not a directory.
        String rootPath = getLibRootPathOrThrowNotFound(libId);
        // The trimmed libPath is resolved under the root; a null libPath fails on trim.
        Path currentPath = Path.of(rootPath, libPath.trim());
        // isWithinRoot compares normalized absolute paths. With root "/lib", a libPath of "../etc"
        // becomes "/etc", which does not start with "/lib", so the request is refused with 403.
        if (!isWithinRoot(Path.of(rootPath), currentPath)) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_ACCESS_FORBIDDEN,
                    HttpStatus.FORBIDDEN.value(),
                    libPath, libId
            ));
        }
        // Keyed by the path relative to the root, and filled only for entries on the requested
        // page.
        Map<String, LibraryItemJson> itemsMap = new HashMap<>();
        int total;

        // A directory stream lists only direct children, so the listing goes one level deep.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(currentPath)) {
            // Zero-based page start. For example, page 2 with size 20 starts at index 40.
            int pageStartIndex = pageable.getPageSize() * pageable.getPageNumber();

            // Keeps directories and supported audio files. Sorting by the full path string gives
            // the same order on every call, so page slices line up across requests.
            List<Path> files = StreamSupport
                    .stream(stream.spliterator(), false)
                    .filter(p -> isSupported(p.toFile()))
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();

            // The total counts every supported entry in the directory, not just those on the page.
            total = files.size();

            // When the start is past the end, the page is empty but the total is still reported.
            if (pageStartIndex < files.size()) {
                // Clamps the page end. With 45 entries, start 40 and size 20, the end is 45.
                int pageEnd = Math.min(pageStartIndex + pageable.getPageSize(), files.size());

                IntStream.range(pageStartIndex, pageEnd)
                         .forEach(index -> {
                        Path p = files.get(index);
                        log.info("Physical file found: {}", p);
                        // Strips the root prefix by length and then one leading separator. Root
                        // "/lib" and entry "/lib/a/b.mp3" give "/a/b.mp3", then "a/b.mp3", which
                        // is the key form the database rows use.
                        String itemKeyPath = p.normalize().toString().substring(rootPath.length());
                        itemKeyPath = (!itemKeyPath.startsWith("/") && !itemKeyPath.startsWith("\\")) ?
                                itemKeyPath : itemKeyPath.substring(1);

                        LibraryItemJson item = new LibraryItemJson();
                        item.setLibraryId(libId);
                        item.setPath(itemKeyPath);

                        // Only directories get folder flags and a title derived from the path
                        // here; files get their details later from the database merge.
                        if (Files.isDirectory(p)) {
                            item.setFolder(true);
                            item.setTitle(LibraryUtil.getFileTitle(item.getPath()));
                            setDirectoryFlags(item, p);
                        }
                        item.setUrl(false);

                        itemsMap.put(itemKeyPath, item);
                });
           }
        } catch (IOException e) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_NOTFOUND_LIBRARYFOLDER,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(),
                    libPath, libId
            ));
        } catch (SecurityException e) {
            // A SecurityException is reported as 403, the same as a path outside the root.
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_ACCESS_FORBIDDEN,
                    HttpStatus.FORBIDDEN.value(),
                    libPath, libId
            ));
        }

        // Adds database ids, durations, titles and playlist ids to the page's items.
        List<LibraryItemJson> result = mergeLibraryItemJsons(libId, itemsMap);
        // Items flagged delete are left out and the rest are sorted by path. The page total stays
        // the disk count from above.
        return new PageImpl<>(
                result.stream()
                      .filter(item -> !item.isDelete())
                      .sorted(Comparator.comparing(LibraryItemJson::getPath))
                      .toList(),
                pageable, total);
    }

    /**
     * Scans the direct children once. Each flag turns true on the first matching child and the
     * guards keep it true. An AccessDeniedException leaves both flags false without failing the
     * listing; any other I/O error gives 422.
     */
    private void setDirectoryFlags(LibraryItemJson item, Path path) {
        try (Stream<Path> files = Files.list(path)) {
            files.forEach(filePath -> {
                if (!item.isContainsDir()) {
                    item.setContainsDir(Files.isDirectory(filePath));
                }
                if (!item.isContainsFiles()) {
                    item.setContainsFiles(!Files.isDirectory(filePath));
                }
            });
        } catch (IOException e) {
            if (!(e instanceof AccessDeniedException)) {
                throw new AxisErrorException(prepareAxisErrorResponse(
                        AXIS_AAM_FILE_NOTFOUND,
                        HttpStatus.UNPROCESSABLE_ENTITY.value(),
                        path.toString()
                ));
            }
        }
    }

    /**
     * toAbsolutePath and normalize work on the path text, so ".." components are removed before
     * the component-wise startsWith check. Because of that check, "/library2" does not count as
     * inside "/lib".
     */
    private static boolean isWithinRoot(Path root, Path candidate) {
        return candidate.toAbsolutePath().normalize().startsWith(root.toAbsolutePath().normalize());
    }

    /**
     * A directory always counts as supported. Files are matched by lowercasing the name and
     * testing endsWith for each suffix: "Song.FLAC" becomes "song.flac", which ends with "flac". A
     * path that does not exist is not a directory, so only its name is judged.
     */
    private boolean isSupported(File file) {
        // An AtomicBoolean is used because the lambda below cannot assign a local variable.
        AtomicBoolean result = new AtomicBoolean(false);
        if (file.isDirectory()) {
            return true;
        }
        SUPPORTED_SUFFIXES.forEach(suffix -> {
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(suffix)) {
                result.set(true);
            }
        });
        return result.get();
    }

    @Override
    public LibraryItemJson getItem(int libId, int itemId) {
        log.debug("Getting item {} from library {}", itemId, libId);
        // The item is looked up by its id alone; transform turns the duration into seconds and
        // falls back to a title made from the path.
        AamLibraryItem libraryItem = aamLibraryItemDao.findById(itemId);
        return transform(libraryItem);
    }

    /**
     * File download
     *
     * @param libId    lib ID
     * @param fileName file name of file to be downloaded
     * @return file as resource
     */
    @Override
    public Resource loadFileAsResource(final int libId, final String fileName) {
        log.debug("Downloading a file {} from library {}", fileName, libId);
        String rootPath = getLibRootPathOrThrowNotFound(libId);
        // Normalizing first removes ".." parts before the root check.
        Path filePath = Path.of(rootPath, fileName).normalize();
        // A path outside the root gets the same 404 as a missing file.
        if (!isWithinRoot(Path.of(rootPath), filePath)) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_FILE_NOTFOUND,
                    HttpStatus.NOT_FOUND.value(),
                    fileName
            ));
        }
        try {
            // The UrlResource wraps the file URI, and exists() checks the file on disk.
            Resource resource = new UrlResource(filePath.toUri());
            if (resource.exists()) {
                return resource;
            } else {
                throw new AxisErrorException(prepareAxisErrorResponse(
                        AXIS_AAM_FILE_NOTFOUND,
                        HttpStatus.NOT_FOUND.value(),
                        fileName
                ));
            }
        } catch (MalformedURLException ex) {
            // A URI that cannot become a URL is also answered with 404.
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_FILE_NOTFOUND,
                    HttpStatus.NOT_FOUND.value(),
                fileName
            ));
        }
    }

    /**
     * File upload
     *
     * @param libId        lib ID
     * @param libPath      directory within library
     * @param file         file to be uploaded
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(
            delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void storeFile(final int libId, final String libPath, final MultipartFile file) {
        // MultipartFile.getName returns the form field name; the client's file name comes from
        // getOriginalFilename below.
        log.debug("Uploading a file {} to library {} (path = {})", file.getName(), libId, libPath);
        String rootPath = getLibRootPathOrThrowNotFound(libId);
        // cleanPath normalizes the client's file name. A missing original name fails with
        // NullPointerException through requireNonNull.
        String fileName = StringUtils.cleanPath(Objects.requireNonNull(file.getOriginalFilename()));
        // Any separator left after cleaning is refused with 422, so the file can only land
        // directly in libPath.
        if (fileName.contains("/") || fileName.contains("\\")) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_INVALID_PATH_SEQUENCE,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(),
                    fileName
            ));
        }
        checkNotDirUp(libPath);

        // The suffix check uses the raw original name. An unsupported one is answered with 415 and
        // the list of allowed suffixes.
        if (!isSupported(new File(file.getOriginalFilename()))) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_UNSUPPORTED_FORMAT,
                    HttpURLConnection.HTTP_UNSUPPORTED_TYPE,
                    file.getOriginalFilename(),
                    String.join(", ", SUPPORTED_SUFFIXES)
            ));
        }

        // Trims leading and trailing slashes and backslashes, then switches "/" to the platform
        // separator. For example, "/music/rock/" becomes "music/rock", or "music\rock" on Windows.
        String libPathNorm = CharMatcher.anyOf("/\\").trimFrom(libPath).replace("/", File.separator);
        Path targetLocation = Path.of(rootPath, libPathNorm, fileName).normalize();
        try {
            // Events already in the static queue are dropped before the copy, so the polling loop
            // starts with only events raised after this point.
            QueueNotificationProducer.notificationQueue.clear();
            try (InputStream inputStream = file.getInputStream()) {
                // The full target path may be at most 259 characters. The check runs before the
                // copy, so nothing is written when it fails.
                if (targetLocation.toString().length() > 259) {
                    throw new AxisErrorException(prepareAxisErrorResponse(
                            AXIS_AAM_PATH_LENGTH_EXCEEDS,
                            HttpStatus.UNPROCESSABLE_ENTITY.value()
                    ));
                }
                // REPLACE_EXISTING overwrites a file of the same name in the target directory.
                Files.copy(inputStream, targetLocation, StandardCopyOption.REPLACE_EXISTING);
                log.info("File {} uploaded to library {} (path = {})", file.getOriginalFilename(), libId, libPathNorm);
                // Builds the path relative to the root, the form stored on library items, so the
                // poller can match rows by path.
                String path = file.getOriginalFilename();
                if (libPathNorm != null && !libPathNorm.isEmpty() && !libPathNorm.isBlank()) {
                    path = libPathNorm + File.separator + path;
                }
                // Blocks for up to 100 seconds until the item is recorded and processed.
                waitForFileToProcessByPolling(path, libId, rootPath);
            } catch (InterruptedException e) {
                log.warn("Interrupted!", e);
                // Restore interrupted state...
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                throw ex;
            }
        } catch (FileSystemException ex) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_COULD_NOT_STORE_WITH_REASON,
                    HttpStatus.CONFLICT.value(),
                    fileName, ex.getReason()
            ));
        } catch (IOException ex) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_COULD_NOT_STORE,
                    HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    fileName
            ));
        }
        log.debug("Uploading a file {} to library {} (path = {}) ended.", file.getName(), libId, libPath);
    }

    /**
     * Waits for the uploaded file's item in two ways: events from the static queue resolved by
     * primary key, and a database lookup by path whenever a second passes without an event. When
     * no item is found before the deadline, or the item's result status is not OK, the uploaded
     * file is deleted and 422 is thrown.
     */
    private void waitForFileToProcessByPolling(String targetLocation, int libId, String rootPath) throws InterruptedException, IOException {
        log.debug("Started processing uploaded file " + targetLocation);
        int maxWaitSeconds = 100;
        // The deadline is fixed at the start; the do-while always runs at least one poll.
        LocalDateTime endTime = LocalDateTime.now().plusSeconds(maxWaitSeconds);
        AamLibraryItem aamLibraryItem = null;
        LocalDateTime currentTime;
        do {
            // The queue is shared by all uploads, so another upload may have cleared or taken this
            // file's event: waiting a second at a time lets the lookup by path find it.
            BaseEvent basicNotificationEvent = QueueNotificationProducer.notificationQueue.poll(1, TimeUnit.SECONDS);
            if (basicNotificationEvent != null) {
                // REMOVED events are skipped; other events are loaded by key. A NoRecordException,
                // when the row is already gone, just leaves the item null.
                if (!basicNotificationEvent.getAction().equals(WsActionType.REMOVED)) {
                    try {
                        aamLibraryItem = aamLibraryItemDao.findById(basicNotificationEvent.getPrimaryKey());
                    } catch (NoRecordException ignored) {
                        // OK, continue...
                    }
                }
            } else {
                aamLibraryItem = getLibraryItem(targetLocation, libId);
            }
            // An item that fails isLibItemValid, such as one for another file, is dropped and the
            // loop keeps waiting.
            if (aamLibraryItem != null && !isLibItemValid(aamLibraryItem, libId, targetLocation)) {
                aamLibraryItem = null;
            }
            currentTime = LocalDateTime.now();
        } while (aamLibraryItem == null && endTime.isAfter(currentTime));
        // Joins the root and the relative path with the platform separator to find the file to
        // delete.
        Path filePath = Path.of(rootPath + File.separator + targetLocation);
        if (aamLibraryItem == null) {
            // Files.delete throws IOException if the file is already gone, and that exception
            // reaches storeFile's catch.
            Files.delete(filePath);
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_COULD_NOT_PROCESS,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(),
                    targetLocation
            ));
        }
        log.debug("aamLibraryItem Id " + aamLibraryItem.getId() + " result type " + aamLibraryItem.getResult_type() + " result id "
                + aamLibraryItem.getResult_id());
        // AamResultStatusUtil maps the stored result type and id to a status, compared here with
        // the general OK status.
        AamResultStatus resultStatus = AamResultStatusUtil.getResultStatus(aamLibraryItem.getResult_type(), aamLibraryItem.getResult_id());
        if (resultStatus != AamGeneralResultStatus.OK) {
            Files.delete(filePath);
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_COULD_NOT_PROCESS_WITH_STATUS,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(),
                    filePath, resultStatus
            ));
        }
    }

    /**
     * An item whose status is not OK is accepted as it is, so the caller reports that status. An
     * OK item counts only when its path and library match the upload and its duration is above
     * zero; an OK row with duration 0 keeps the loop waiting.
     */
    private boolean isLibItemValid(AamLibraryItem aamLibraryItem, Integer libId, String targetLocation) {
        AamResultStatus resultStatus = AamResultStatusUtil.getResultStatus(
                aamLibraryItem.getResult_type(),
                aamLibraryItem.getResult_id()
        );
        return resultStatus != AamGeneralResultStatus.OK || (
                aamLibraryItem.getPath().equals(targetLocation) &&
                        aamLibraryItem.getLibraryid().equals(libId) &&
                        aamLibraryItem.getDuration() > 0
        );
    }

    /**
     * Returns null when the lookup finds no row and 500 when more than one row has the same path
     * in the library; otherwise it returns the single row.
     */
    private AamLibraryItem getLibraryItem(String targetLocation, int libId) {
        List<AamLibraryItem> foundItems = libraryItemDao.findFilesByLibIdAndPaths(libId, List.of(targetLocation));
        if (!(foundItems == null || foundItems.isEmpty())) {
            if (foundItems.size() > 1) {
                throw new AxisErrorException(prepareAxisErrorResponse(
                        AXIS_AAM_FOUND_MORE_ITEMS,
                        HttpStatus.INTERNAL_SERVER_ERROR.value(),
                        targetLocation
                ));
            }
            log.debug("await found item id " + foundItems.get(0).getId() + " result type " + foundItems.get(0).getResult_type());
            return foundItems.get(0);
        }
        return null;
    }

    /**
     * Create directory
     *
     * @param libId   lib ID
     * @param libPath file path to the directory
     */
    @Transactional
    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(
            delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void createDirectory(int libId, String libPath) {
        log.debug("Creating directory {} in library {}", libPath, libId);
        // Validates the name first, so a bad name is refused before the library is looked up.
        validateDirectoryName(libPath);
        String rootPath = getLibRootPathOrThrowNotFound(libId);
        String libPathNorm = StringUtils.cleanPath(libPath);
        // The ".." check runs on the raw input, not on the cleaned path.
        checkNotDirUp(libPath);
        // Creates one level only; the parent must already exist.
        createDirectory(rootPath, libPathNorm);
        log.info("Directory {} created in library {}", libPath, libId);
    }

    /**
     * Checks only the last path component. For example, "music/new" gives "new", 3 characters,
     * inside the allowed range of 1 to 220.
     */
    private void validateDirectoryName(String libPath) {
        int nameSize = Path.of(libPath).getFileName().toString().length();
        if (nameSize < 1 || nameSize > 220) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_INVALID_DIRECTORY_NAME,
                    HttpStatus.BAD_REQUEST.value()
            ));
        }
    }

    /**
     * Deletes objects if not in playlist and reference a file which was put into the parameter.
     *
     * @param libId lib id
     * @return Response object
     */
    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(
            delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public Flux<LibraryDeleteFileResultJson> deleteFilesDirs(int libId, LibraryDeleteFilesJson filesToDelete) {
        // Builds one result per file or directory, each with a status: DELETED, USED_IN_PLAYLIST,
        // ACCESS_DENIED, BLOCKED or UNSUPPORTED. The Flux is built only after all deletions are
        // done.
        log.debug("Deleting files or directories in library {}: {}", libId, filesToDelete);
        String rootPath = getLibRootPathOrThrowNotFound(libId);
        log.debug("Root path is {}", rootPath);
        // Blank entries are dropped before any path is resolved.
        List<String> fileNames = filesToDelete.getLibPaths().stream().filter(s -> !s.isBlank()).toList();
        // Directories are expanded into all their contents. The list comes back sorted so that
        // files go before directories and deeper paths before shallower ones.
        List<LibraryDeleteFileResultJson> filesAndDirs = listFilesAndDirsRecursively(rootPath, fileNames);
        // The path-to-id map is read before anything is deleted, so ids of deleted files can still
        // be found afterwards.
        Map<String, Integer> itemMap = aamLibraryItemDao.getLibFilesMap(libId);
        // Order matters for each entry. The playlist check may set a status, deleteOneItem skips
        // any entry that already has one, and announcement rows are removed only for entries that
        // ended up DELETED.
        filesAndDirs.forEach(data -> {
            checkFileIsUsedInPlaylist(libId, data, filesToDelete.isForced());
            deleteOneItem(libId, data, filesToDelete.isForced());
            checkFileUsedInPrePost(data, itemMap);
            // Clearing the absolute path leaves only the library-relative path in the returned
            // JSON.
            data.setAbsolutePath(null);
        });
        return Flux.fromIterable(filesAndDirs)
                .log();
    }

    /**
     * Returns the requested paths plus, for each deletable directory, everything below it. Entries
     * that have a status are kept so they can be reported back.
     */
    private List<LibraryDeleteFileResultJson> listFilesAndDirsRecursively(String rootPath, List<String> files) {
        // The initial capacity of five times the input size only presizes the set.
        Set<LibraryDeleteFileResultJson> filesDirsSet = new HashSet<>(files.size() * 5);
        for (String f : files) {
            Path currentPath = Path.of(rootPath, f);
            LibraryDeleteFileResultJson res = LibraryDeleteFileResultJson.builder()
                    .libPath(f)
                    .absolutePath(currentPath.toString())
                    .directory(Files.isDirectory(currentPath)).build();
            // A null status means the path may be deleted.
            res.setStatus(getFileDeleteStatus(currentPath, Path.of(rootPath), f));
            // A deletable directory is not added here, because Files.walk below includes the start
            // directory itself.
            if (res.getStatus() != null || (!Files.isDirectory(currentPath) && Files.isRegularFile(currentPath))) {
                filesDirsSet.add(res);
            }
            if ((res.getStatus() == null) && Files.isDirectory(currentPath)) {
                // Walks the whole subtree. Entries found by the walk get no suffix or root check
                // of their own.
                try (Stream<Path> walk = Files.walk(currentPath)) {
                    walk.forEach(path -> {
                        String absolutePath = path.normalize().toString();
                        // Same root-stripping as in listFiles: root "/lib" and "/lib/a/b" give
                        // "a/b".
                        String itemKeyPath = absolutePath.substring(rootPath.length());
                        itemKeyPath = (!itemKeyPath.startsWith("/") && !itemKeyPath.startsWith("\\")) ?
                                itemKeyPath : itemKeyPath.substring(1);
                        LibraryDeleteFileResultJson res2 = LibraryDeleteFileResultJson.builder()
                                .libPath(itemKeyPath)
                                .absolutePath(absolutePath)
                                .directory(Files.isDirectory(path)).build();
                        filesDirsSet.add(res2);
                    });
                } catch (IOException e) {
                    // An I/O error while opening the walk marks the top entry ACCESS_DENIED.
                    res.setStatus(ACCESS_DENIED);
                }
            }
        }
        List<LibraryDeleteFileResultJson> list = new ArrayList<>(filesDirsSet);
        // false sorts before true, so files come first. Within each group, longer paths come
        // first. For example, "a/b/c.mp3", "a/x.mp3", "a/b", "a". By the time a directory is
        // deleted, its contents have been handled.
        Comparator<LibraryDeleteFileResultJson> comparator1 = Comparator.comparing(LibraryDeleteFileResultJson::isDirectory);
        Comparator<LibraryDeleteFileResultJson> comparator2 = Comparator.comparing(res -> -1 * res.getLibPath().length());
        list.sort(comparator1.thenComparing(comparator2));
        return list;
    }

    /**
     * Returns null when the path may be deleted; otherwise returns the reason it is skipped. A
     * path outside the root, an unsupported file, the root itself, or something that is neither a
     * directory nor a regular file gives UNSUPPORTED.
     */
    private AamDeleteFileStatus getFileDeleteStatus(Path currentPath, Path rootPath, String file) {
        if (!isWithinRoot(rootPath, currentPath)) {
            log.warn("Path {} is outside of the library root directory. Skipping.", file);
            return AamDeleteFileStatus.UNSUPPORTED;
        }
        if (!isSupported(currentPath.toFile())) {
            return AamDeleteFileStatus.UNSUPPORTED;
        }
        try {
            // isSameFile looks at the actual files, so "." or an empty entry still matches the
            // root. For two different paths that do not exist, it throws NoSuchFileException,
            // which leads to UNSUPPORTED below.
            if (Files.isSameFile(rootPath, currentPath)) {
                log.warn("Attempt to delete {}, which is the library root directory. Skipping {}", rootPath, file);
                return AamDeleteFileStatus.UNSUPPORTED;
            }
        } catch (IOException e) {
            log.warn("Problems with comparing paths {} and {}. {}", rootPath, currentPath.getFileName(), e.getMessage());
            // Only an AccessDeniedException gives ACCESS_DENIED; any other failure gives
            // UNSUPPORTED.
            return (e instanceof AccessDeniedException) ? ACCESS_DENIED : AamDeleteFileStatus.UNSUPPORTED;
        }
        if (!(Files.isDirectory(currentPath) || Files.isRegularFile(currentPath))) {
            return AamDeleteFileStatus.UNSUPPORTED;
        }
        return null;
    }

    /**
     * With forced, playlist use is ignored. Otherwise, the first row found for the path is
     * checked, and any playlist that references it sets USED_IN_PLAYLIST, which keeps
     * deleteOneItem from deleting the file.
     */
    private void checkFileIsUsedInPlaylist(Integer libId, LibraryDeleteFileResultJson data, boolean forced) {
        if (forced) {
            return;
        }
        List<AamLibraryItem> items = libraryItemDao.findFilesByLibIdAndPaths(libId, List.of(data.getLibPath()));
        if (items.isEmpty()) {
            return;
        }
        Integer fileId = items.get(0).getId();
        log.debug("File {} has fileId = {})", data.getLibPath(), fileId);
        if (!playlistItemDao.getPlaylistIdsByFileId(fileId).isEmpty()) {
            data.setStatus(USED_IN_PLAYLIST);
        }
    }

    /**
     * Delete announcement records referencing the file.
     *
     * @param data result json for status
     * @param itemMap key - path of library item, value - id of library item
     */
    private void checkFileUsedInPrePost(LibraryDeleteFileResultJson data, Map<String, Integer> itemMap) {
        // Announcement rows are deleted only for an entry deleted in this call that had a database
        // row when the request began.
        if (data.getStatus() == DELETED && itemMap.get(data.getLibPath()) != null) {
            aamPgAnnDao.deleteByFileId(itemMap.get(data.getLibPath()));
        }
    }

    /**
     * Entries that already have a status are skipped. Files.delete refuses a non-empty directory
     * with DirectoryNotEmptyException, so a directory that still holds a skipped file ends up
     * BLOCKED.
     */
    private void deleteOneItem(int libId, LibraryDeleteFileResultJson data, boolean forced) {
        log.debug("Preparing {} for deletion from disk (forced = {})", data.getLibPath(), forced);
        if (data.getStatus() != null) {
            return;
        }
        try {
            Files.delete(Path.of(data.getAbsolutePath()));
            data.setStatus(DELETED);
        } catch (IOException | SecurityException e) {
            log.warn("File {} deletion from disk failed: {}", data.getLibPath(), e.getMessage());
            // AccessDeniedException gives ACCESS_DENIED; any other I/O or security failure gives
            // BLOCKED.
            if (e instanceof AccessDeniedException) {
                data.setStatus(ACCESS_DENIED);
            } else {
                data.setStatus(BLOCKED);
            }
        }
    }

    /**
     * Maps the public filter field names to columns of the "ali" item alias. libraryId values are
     * converted with Integer.valueOf on their text, so "7" becomes 7 and a non-numeric value
     * throws NumberFormatException.
     */
    private static final ObjectFilterFactory filterFactory = new ObjectFilterFactory(
            Stream.of(
                      new String[]{"libraryItem.title", "ali.title"},
                      new String[]{"libraryItem.artist", "ali.artist"},
                      new String[]{"libraryItem.libraryId", "ali.libraryid"},
                      new String[]{"libraryItem.path", "ali.path"}
                 )
                 .collect(Collectors.collectingAndThen(toMap(data -> data[0], data -> data[1]), Collections::unmodifiableMap)),
            Map.of("libraryItem.libraryId", (Function< Object, Object >) input -> Integer.valueOf("" + input)),
            List.of()
    );

    /**
     * Runs the filter built from the request parameters against the item table and maps each row
     * through transform. With a libraryPath, it also restricts the results as the comment below
     * describes.
     */
    public List<LibraryItemJson> searchLibItems(MultiValueMap< String, String > allRequestParams, String libraryPath) {

        ObjectFilter filter = filterFactory.extractFilter(allRequestParams, null);


        // Restrict to non-URL items under the given path that are not marked as missing
        if (libraryPath != null) {
            // replaceFirst removes the first "/" wherever it is; the result is used only to decide
            // whether a path condition is needed, so "/" alone adds none.
            String cleanedPath = libraryPath.replaceFirst("/", "");
            filter.setWhereString(filter.getWhereString() + " and ali.url != true ");
            if (!cleanedPath.isEmpty()) {
                filter.setWhereString(filter.getWhereString() + " and ali.path ilike :path2 ");
                // Items below the folder: its path relative to the root and the system's separator,
                // a backslash escaped for "ilike", then any rest.
                String prefix = (CharMatcher.anyOf("/\\").trimFrom(libraryPath) + File.separator).replace("\\", "\\\\") + "%";
                // The same value goes into both parameter maps the filter holds, matching how
                // resultId and resultType are added below.
                filter.getParameterMap().put("path2", prefix);
                filter.getPagebleParameterMap().put("path2", prefix);
            }

            // Leaves out rows that refreshFiles marked as FS PATH_NOT_FOUND. The explicit null
            // tests keep rows that have no result, because a SQL inequality with null does not
            // match.
            filter.setWhereString(filter.getWhereString() +
                    " and (ali.result_id is null or ali.result_type is null"
                    + " or ali.result_id != :resultId or ali.result_type != :resultType) "
            );
            filter.getParameterMap().put("resultId", FsEResult.PATH_NOT_FOUND.getCode());
            filter.getPagebleParameterMap().put("resultId", FsEResult.PATH_NOT_FOUND.getCode());

            filter.getParameterMap().put("resultType", AppEResultType.FS.getCode());
            filter.getPagebleParameterMap().put("resultType", AppEResultType.FS.getCode());
        }

        List< AamLibraryItem > dbItems = libraryItemDao.findByFilter(filter);
        return dbItems.stream().map(this::transform).toList();
    }

    private LibraryItemJson transform(AamLibraryItem dbItem) {
        LibraryItemJson item = new LibraryItemJson();
        item.setId(dbItem.getId());
        // converting milliseconds to seconds
        item.setDuration(dbItem.getDuration() * 0.001);
        item.setFolder(false);
        item.setAlbum(dbItem.getAlbum());
        item.setArtist(dbItem.getArtist());
        if (dbItem.getTitle() == null) {
            // A row without a title gets one derived from its path.
            item.setTitle(LibraryUtil.getFileTitle(dbItem.getPath()));
        } else {
            item.setTitle(dbItem.getTitle());
        }
        item.setPath(dbItem.getPath());
        item.setLibraryId(dbItem.getLibraryid());
        return item;
    }

    /**
     * Search files in requested directory
     *
     * @param libId      lib ID
     * @param searchJson search JSON
     * @param allRequestParams Alive framework filter params
     * @return List of files
     */
    @Override
    public List< LibraryItemJson > searchFiles(int libId, LibrarySearchJson searchJson, MultiValueMap< String, String > allRequestParams) {
        log.debug("Searching {} in library {}", searchJson, libId);
        // A null parameter map is replaced so addAttributes can add defaults to it.
        if (allRequestParams == null) {
            allRequestParams = new LinkedMultiValueMap<>();
        }
        // Adds defaults only for keys the caller did not set, so filters from the caller take
        // precedence.
        addAttributes(allRequestParams, libId, searchJson);

        // Search via framework in AamLibraryItem. E.g. filter[or.params]=artist&filter[libraryItem.artist]=ilike:%To%
        List< LibraryItemJson > dbResultItems = searchLibItems(allRequestParams, searchJson.getLibraryPath());

        // Search physically on disk
        String rootPath = getLibRootPathOrThrowNotFound(libId);
        String libPathNorm = StringUtils.cleanPath(searchJson.getLibraryPath());
        checkNotDirUp(searchJson.getLibraryPath());
        // The depth must be between 1 and 10; outside that range the request gets 422.
        if (searchJson.getMaxDepth() > 10 || searchJson.getMaxDepth() <= 0) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_SEARCH_DEPTH,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(),
                    searchJson.getMaxDepth()
            ));
        }
        Path startPath = Path.of(rootPath, libPathNorm);
        // A missing start path or a file fails with 422 before the walk.
        if (!Files.isDirectory(startPath)) {
            log.error("Start path {} is not a directory.", startPath.getFileName());
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_PATH_NOT_DIR,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(),
                    searchJson.getLibraryPath()
            ));
        }
        Map<String, LibraryItemJson> itemsMap;
        // Files.walk counts the start directory as depth 0, so a depth of 1 covers only direct
        // children.
        try (Stream<Path> walk = Files.walk(startPath, searchJson.getMaxDepth())) {
            // Only regular files whose names match and whose suffix is supported are kept.
            itemsMap = walk.filter(candidate -> Files.isRegularFile(candidate))
                    .filter(p -> matchFileName(p, searchJson.getPattern(), searchJson.isIgnoreCase()))
                    .filter(p -> isSupported(p.toFile()))
                    .map(Path::toString)
                    .map(p -> p.substring(rootPath.length() + 1))
                    .collect(toMap(Function.identity(), p -> {
                        LibraryItemJson result = new LibraryItemJson();
                        result.setPath(p);
                        result.setLibraryId(libId);
                        if (Files.isDirectory(Path.of(p))) {
                            result.setFolder(true);
                            setDirectoryFlags(result, Path.of(p));
                        }
                        result.setUrl(false);
                        return result;
                    }));
        } catch (IOException e) {
            throw new AxisErrorException(new AxisErrorResponse(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR));
        }
        log.info("Found {} files of pattern {} in library {}", itemsMap.size(), searchJson, libId);
        // Adds database details to the files found on disk.
        List<LibraryItemJson> fileList = mergeLibraryItemJsons(libId, itemsMap);
        // Merge DB search results into the physically found items
        List<LibraryItemJson> resultList = mergeLibraryItemJsons(fileList, dbResultItems);
        return resultList.stream().filter(item -> !item.isDelete()).toList();
    }

    /**
     * With pattern "rock", each default filter becomes "ilike:%rock%". The or.params entry joins
     * title, artist and path with OR, and the library id filter narrows the search to this
     * library.
     */
    private void addAttributes(MultiValueMap< String, String > allRequestParams, int libId, LibrarySearchJson searchJson) {
        if (allRequestParams.get("filter[libraryItem.libraryId]") == null) {
            allRequestParams.add("filter[libraryItem.libraryId]", "" + libId);
        }

        if (allRequestParams.get("filter[libraryItem.title]") == null) {
            allRequestParams.add("filter[libraryItem.title]", "ilike:%" + searchJson.getPattern() + "%");
        }
        if (allRequestParams.get("filter[libraryItem.artist]") == null) {
            allRequestParams.add("filter[libraryItem.artist]", "ilike:%" + searchJson.getPattern() + "%");
        }
        if (allRequestParams.get("filter[libraryItem.path]") == null) {
            allRequestParams.add("filter[libraryItem.path]", "ilike:%" + searchJson.getPattern() + "%");
        }
        if (allRequestParams.get("filter[or.params]") == null) {
            allRequestParams.add("filter[or.params]", "libraryItem.title,libraryItem.artist,libraryItem.path");
        }
    }

    /**
     * Get or generate file IDs.
     *
     * @param libId     ID of library
     * @param filePaths paths of files to get IDs
     * @return ID of the file.
     */
    @Transactional
    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(
            delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public List<Integer> acquireIds(int libId, List<String> filePaths) {
        // Returns the item ids for the given paths, creating rows for files that have none.
        log.debug("Acquiring IDs for files {} from library {}", filePaths, libId);
        String rootPath = getLibRootPathOrThrowNotFound(libId);
        ArrayList<Integer> ids = new ArrayList<>(64);
        // Every path is validated before any database work, so one "../" or "..\" rejects the
        // whole request with 422.
        for (String fp : filePaths) {
            if (fp.contains(DIR_UP_STRING_1) || fp.contains(DIR_UP_STRING_2)) {
                throw new AxisErrorException(prepareAxisErrorResponse(
                        AXIS_AAM_DIR_TRAVERSAL,
                        HttpStatus.UNPROCESSABLE_ENTITY.value(),
                        fp
                ));
            }
        }
        // Paths that are not existing regular files are skipped without an error, so the result
        // can be shorter than the input. The order of the kept paths is preserved.
        filePaths.stream()
                 .filter(fp -> Path.of(rootPath, fp).toFile().isFile())
                 .map(fp -> CharMatcher.anyOf("/\\").trimLeadingFrom(fp))
                 .map(fp -> Path.of(fp).normalize().toString())
                 .forEach(fp -> {
                      List<AamLibraryItem> items = libraryItemDao.findFilesByLibIdAndPaths(libId, List.of(fp));
                      if (items.isEmpty()) {
                          // Create record in aam_library_item table
                          AamLibraryItem libItem = new AamLibraryItem();
                          libItem.setLibraryid(libId);
                          libItem.setPath(fp);
                          libItem.setUrl(false);
                          // save fills in the id that is added to the result right after.
                          libraryItemDao.save(libItem);
                          ids.add(libItem.getId());
                          log.info("New aam_library_item record (libID={}, ID={}) created", libId, libItem.getId());
                      } else {
                          // When several rows match, the first one's id is used.
                          ids.add(items.get(0).getId());
                          log.info("Aam_library_item record found (libID={}, ID={})", libId, items.get(0).getId());
                      }
                  });
        return ids;
    }

    /**
     * Add URL to the library.
     *
     * @param libId   ID of library
     * @param urlJson URL to be added to the library.
     * @return updated urlJson
     */
    @Transactional
    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(
            delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public LibraryUrlItemJson createUrl(int libId, LibraryUrlItemJson urlJson) {
        log.debug("Creating URL {} in library {}", urlJson.getUrl(), libId);
        // Answers 404 when the library has no row.
        checkLibrary(libId);
        Verify.notNull(urlJson.getUrl(), "URL must not be null");

        try {
            // A new HttpClient is created for each call.
            HttpClient httpClient = HttpClient.newHttpClient();
            // replace # by %23 otherwise URI.create for send method doesn't work
            urlJson.setUrl(urlJson.getUrl().replace("#", "%23"));
            // A HEAD request checks the URL without downloading the stream.
            HttpResponse<?> response = httpClient.send(
                    HttpRequest.newBuilder()
                               .uri(new URI(urlJson.getUrl()))
                               .HEAD()
                               .build(),
                    HttpResponse.BodyHandlers.ofString());

            if (response != null) {
                HttpHeaders headers = response.headers();
                // The URL is accepted only with status 200 and a first content-type value starting
                // with "audio". For example, "audio/mpeg" passes and "text/html" gives 400.
                if (response.statusCode() != 200
                        || headers.map().get("content-type") == null
                        || headers.map().get("content-type").isEmpty()
                        || !headers.map().get("content-type").get(0).startsWith("audio")) {
                    throwBadUrl(libId);
                }
            } else {
                throwBadUrl(libId);
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException ex) {
            throwBadUrl(libId);
        } catch (InterruptedException ex) {
            log.error("Failed to send HTTP request. Ending thread...");
            // Restore interrupted state...
            Thread.currentThread().interrupt();
        }

        AamLibraryItem libItem = new AamLibraryItem();
        libItem.setLibraryid(libId);
        // The stored path is the URL after the "#" replacement, so the returned JSON shows the
        // same changed URL.
        libItem.setPath(urlJson.getUrl());
        libItem.setUrl(true);
        libraryItemDao.save(libItem);
        log.info("URL with ID={} created in library {}", libItem.getId(), libId);
        urlJson.setLibItemId(libItem.getId());
        return urlJson;
    }

    /**
     * Always throws; callers use it to end the request with 400 naming the library.
     */
    private void throwBadUrl(int libId) {
        throw new AxisErrorException(prepareAxisErrorResponse(
                AXIS_AAM_BAD_URL,
                HttpStatus.BAD_REQUEST.value(),
                libId
        ));
    }

    /**
     * Deletes URL file only from library with requested ID.
     *
     * @param libId ID of library
     * @param itemId ID of the URL item to be deleted.
     */
    @Transactional
    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(
            delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deleteUrl(int libId, Integer itemId) {
        log.debug("Deleting URL ID={} from library {}", itemId, libId);
        checkLibrary(libId);
        Verify.notNull(itemId, "LibItemId must not be null");
        AamLibraryItem libItem;
        // A missing row is turned into null so that it gets the same 404 as a wrong library.
        try {
            libItem = libraryItemDao.findById(itemId);
        } catch (NoRecordException e) {
            libItem = null;
        }
        // The item must exist, belong to this library and be a URL item, so file items cannot be
        // deleted through this method.
        if (libItem == null || libId != libItem.getLibraryid() || !libItem.isUrl()) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_URL_NOT_FOUND_IN_LIBRARY,
                    HttpStatus.NOT_FOUND.value(),
                    itemId, libId
            ));
        }
        libraryItemDao.delete(itemId);
        log.info("URL ID={} deleted from library {}", itemId, libId);
    }

    /**
     * Deep search whether directory contains at least one file
     *
     * @param libId      lib ID
     * @param searchJson search JSON
     * @return true if one or more files are detected
     */
    @Override
    public Boolean hasFiles(int libId, LibrarySearchJson searchJson) {
        log.debug("Searching {} in library {}", searchJson, libId);
        String rootPath = getLibRootPathOrThrowNotFound(libId);
        // A null search checks the whole library from "/" at the maximum depth of 10.
        if (searchJson == null) {
            searchJson = new LibrarySearchJson();
            searchJson.setMaxDepth(10);
            searchJson.setLibraryPath("/");
        }
        String libPathNorm = StringUtils.cleanPath(searchJson.getLibraryPath());
        checkNotDirUp(searchJson.getLibraryPath());
        if (searchJson.getMaxDepth() > 10 || searchJson.getMaxDepth() <= 0) {
            throw new AxisErrorException(new AxisErrorResponse(
                    "Search depth should coerce in 1..10, but it is " + searchJson.getMaxDepth(),
                    HttpStatus.UNPROCESSABLE_ENTITY));
        }
        Path startPath = Path.of(rootPath, libPathNorm);
        if (!Files.isDirectory(startPath)) {
            log.error("Start path {} is not a directory.", startPath.getFileName());
            throw new AxisErrorException(new AxisErrorResponse(
                    "Path " + searchJson.getLibraryPath() + " is not a directory",
                    HttpStatus.UNPROCESSABLE_ENTITY));
        }
        // findFirst stops the lazy walk at the first supported regular file, so a large tree is
        // not scanned completely.
        try (Stream<Path> walk = Files.walk(startPath, searchJson.getMaxDepth())) {
            Optional<Path> foundPathOpt = walk.filter(candidate -> Files.isRegularFile(candidate))
                    .filter(p -> isSupported(p.toFile()))
                    .findFirst();
            if (foundPathOpt.isPresent()) {
                return true;
            }
        } catch (IOException e) {
            throw new AxisErrorException(new AxisErrorResponse(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR));
        }
        return false;
    }

    /**
     * Fills the disk items with data from their database rows and adds playlist ids. Items without
     * a row keep a null id.
     */
    private List<LibraryItemJson> mergeLibraryItemJsons(int libId, Map<String, LibraryItemJson> itemsMap) {
        // Loads the file ids of all announcement items, across all libraries, to set the
        // usedByPrePost flag.
        List<Integer> annItemFileIds = aamPgAnnItemDao.getAll().stream().map(AamPgAnnItemBase::getFileid).toList();
        // One query covers all keys. Each row found is matched back to its item by path.
        libraryItemDao.findFilesByLibIdAndPaths(libId, List.copyOf(itemsMap.keySet())).forEach(fileItem -> {
            LibraryItemJson item = itemsMap.get(fileItem.getPath());
            item.setId(fileItem.getId());
            // converting milliseconds to seconds
            item.setDuration(fileItem.getDuration() * 0.001);
            item.setFolder(false);
            item.setAlbum(fileItem.getAlbum());
            item.setArtist(fileItem.getArtist());
            if (fileItem.getTitle() == null) {
                item.setTitle(LibraryUtil.getFileTitle(item.getPath()));
            } else {
                item.setTitle(fileItem.getTitle());
            }
            item.setUsedByPrePost(annItemFileIds.contains(fileItem.getId()));
        });
        // This list can contain null ids for items that have no database row.
        List<Integer> fileIds = itemsMap.values().stream().map(LibraryItemJson::getId).toList();
        if (!fileIds.isEmpty()) {
            int fromIndex = 0;
            // Ids are sent in batches of 20000. For example, 45000 ids go as [0,20000),
            // [20000,40000) and [40000,45000).
            int step = 20000;
            do {
                int toIndex = Math.min(fromIndex + step, fileIds.size());
                List<Integer> limitedFileIds = fileIds.subList(fromIndex, toIndex);
                Map<Integer, List<Integer>> playListIdsMap = libraryItemDao.getPlayListIdsByFileIds(limitedFileIds);
                // Each batch's map is applied to every item; an item with no entry in that map
                // gets an empty list.
                itemsMap.values().forEach(
                        item -> item.setContentPlaylistIds(
                                playListIdsMap.get(item.getId()) != null ? playListIdsMap.get(item.getId()) : Collections.emptyList()
                        )
                );

                fromIndex += step;
            } while (fromIndex < fileIds.size());
        }
        return new ArrayList<>(itemsMap.values());
    }

    /**
     * Merges two lists by path. For the same path, the item from the first list is kept and its
     * empty fields are filled from the second. The order of the result is not defined because a
     * HashMap holds the items.
     */
    private List<LibraryItemJson> mergeLibraryItemJsons(List<LibraryItemJson> listPrimary, List<LibraryItemJson> listToAdd) {
        Map<String, LibraryItemJson> primaryListMap = new HashMap<>();
        listPrimary.forEach(item -> {
            primaryListMap.put(item.getPath(), item);
        });
        listToAdd.forEach(item -> addOrMerge(primaryListMap, item));
        return primaryListMap.values().stream().toList();
    }

    private void addOrMerge(Map<String, LibraryItemJson> primaryListMap, LibraryItemJson item) {
        LibraryItemJson primaryItem = primaryListMap.get(item.getPath());
        if (primaryItem != null) {
            mergeItems(primaryItem, item);
        } else {
            primaryListMap.put(item.getPath(), item);
        }
    }

    /**
     * Copies only into fields that are null. Boolean flags act as an OR, so a flag stays true once
     * either item has it set. Playlist ids and usedByPrePost are not merged.
     */
    private void mergeItems(LibraryItemJson primaryItem, LibraryItemJson item) {
        if (primaryItem.getLibraryId() == null) { primaryItem.setLibraryId(item.getLibraryId()); }
        if (primaryItem.getAlbum() == null) { primaryItem.setAlbum(item.getAlbum()); }
        if (primaryItem.getPath() == null) { primaryItem.setPath(item.getPath()); }
        if (primaryItem.getTitle() == null) { primaryItem.setTitle(item.getTitle()); }
        if (primaryItem.getArtist() == null) { primaryItem.setArtist(item.getArtist()); }
        if (primaryItem.getDuration() == null) { primaryItem.setDuration(item.getDuration()); }
        if (primaryItem.getId() == null) {
            primaryItem.setId(item.getId());
        }
        if (!primaryItem.isDelete()) { primaryItem.setDelete(item.isDelete()); }
        if (!primaryItem.isUrl()) { primaryItem.setUrl(item.isUrl()); }
        if (!primaryItem.isFolder()) { primaryItem.setFolder(item.isFolder()); }
    }

    /**
     * Tries a case-sensitive contains first, then, with ignoreCase, lower-case and upper-case
     * forms in the default locale. For example, "Song.MP3" with pattern "song" matches through
     * "song.mp3".
     */
    private static boolean matchFileName(Path path, String pattern, boolean ignoreCase) {
        String fn = path.getFileName().toString();
        return fn.contains(pattern) || (ignoreCase && fn.toLowerCase().contains(pattern.toLowerCase())
                || (ignoreCase && fn.toUpperCase().contains(pattern.toUpperCase())));
    }

    /**
     * Creates the path with all missing parents. When some part exists as a file,
     * FileAlreadyExistsException gives the "same name exists" message; any other failure gives the
     * generic message. Both answer 422.
     */
    private void createDirectories(String root) {
        Path targetLocation = null;
        try {
            targetLocation = Path.of(root).normalize();
            Files.createDirectories(targetLocation);
        } catch (FileAlreadyExistsException ex) {
             throw new AxisErrorException(new AxisErrorResponse(
                     "File with the same name exists: " + targetLocation.toString(),
                     HttpStatus.UNPROCESSABLE_ENTITY));
        } catch (IOException ex) {
            throw new AxisErrorException(new AxisErrorResponse(
                    "Could not create directory: " + targetLocation.toString(),
                    HttpStatus.UNPROCESSABLE_ENTITY));
        }
    }

    private void createDirectory(String root, String path) {
        Path targetLocation = null;
        try {
            targetLocation = Path.of(root, path).normalize();
            // The AxisErrorException is a runtime exception, so the IOException catches below do
            // not handle it.
            if (targetLocation.toString().length() > 259) {
                throw new AxisErrorException(prepareAxisErrorResponse(
                        AXIS_AAM_PATH_LENGTH_EXCEEDS,
                        HttpStatus.UNPROCESSABLE_ENTITY.value()
                ));
            }
            // Files.createDirectory throws NoSuchFileException when the parent is missing, which
            // ends in the IOException branch; every other I/O failure there gets the same message.
            Files.createDirectory(targetLocation);
        } catch (FileAlreadyExistsException ex) {
            log.warn("Directory or file already exists: {}", targetLocation.toString());
             throw new AxisErrorException(new AxisErrorResponse(
                     "Directory or file already exists: " + path,
                     HttpStatus.UNPROCESSABLE_ENTITY));
        } catch (IOException ex) {
            log.warn("Could not create directory: {}", targetLocation.toString());
            throw new AxisErrorException(new AxisErrorResponse(
                    "Could not create directory: " + path + ". Parent directory does not exist.",
                    HttpStatus.UNPROCESSABLE_ENTITY));
        }
    }

    /**
     * Check that path not contains invalid sequence ".."
     *
     * @param path path to check
     */
    private void checkNotDirUp(String path) {
        // This is a plain substring test, so a name such as "a..b" is also refused, and a null
        // path fails with NullPointerException.
        if (path.contains("..")) {
            throw new AxisErrorException(new AxisErrorResponse(
                    "Path contains invalid sequence " + path,
                    HttpStatus.UNPROCESSABLE_ENTITY));
        }
    }

    /**
     * Answers 404 when the library has no row and 503 when its root path is not a directory on
     * disk.
     */
    protected String getLibRootPathOrThrowNotFound(int libId) {
        AamLibrary lib = libraryDao.findById(libId).orElseThrow(() -> new AxisErrorException(
                new AxisErrorResponse("Library with ID = " + libId + " not found", HttpStatus.NOT_FOUND)));
        String rootPath = lib.getRootpath();
        if (!Files.isDirectory(Path.of(rootPath))) {
            log.error("Directory {} not available in library ID= {} ", rootPath, libId);
            throw new AxisErrorException(
                    new AxisErrorResponse(
                            "Library with ID = " + libId + " has not the content directory available",
                            HttpStatus.SERVICE_UNAVAILABLE));
        }
        return rootPath;
    }

    /**
     * Checks only that the row exists; the disk is not checked.
     */
    private void checkLibrary(int libId) {
        libraryDao.findById(libId).orElseThrow(() -> new AxisErrorException(
                new AxisErrorResponse("Library with ID = " + libId + " not found", HttpStatus.NOT_FOUND)));
    }

    /**
     * Walks the whole tree under root and marks the given path-to-id map. A supported file with no
     * key gets -1 (new); a key with a real id is removed (found). For example,
     * {"a.mp3":5,"b.mp3":6} with a.mp3 and c.mp3 on disk becomes {"b.mp3":6,"c.mp3":-1}.
     */
    void processFiles(Map<String, Integer> map, String root, String current) {
        Path currentPath = Path.of(root, current);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(currentPath)) {
            StreamSupport
                    .stream(stream.spliterator(), false)
                    .forEach(p -> {
                      File file = p.toFile();
                      if (file.isDirectory()) {
                          // Recursion builds the relative path with "/", for example "/sub/x" for
                          // folder x inside sub.
                          processFiles(map, root, current + "/" + file.getName());
                      } else if (isSupported(file)) {
                          // Same root-stripping as in listFiles, so the keys match
                          // getLibFilesMap's paths.
                          String itemKeyPath = p.normalize().toString().substring(root.length());
                          itemKeyPath = (!itemKeyPath.startsWith("/") && !itemKeyPath.startsWith("\\")) ?
                                  itemKeyPath : itemKeyPath.substring(1);
                          Integer id = map.get(itemKeyPath);
                          // Update map itemKey->id or set it to -1 in case id value is null
                          if (id == null) {
                              map.put(itemKeyPath, -1);
                          // Remove items found physically
                          } else if (id != -1) {
                              map.remove(itemKeyPath);
                          }
                      }
                });
        } catch (IOException e) {
           log.error("Failed to access directory.", e);
           // An unreadable directory removes its keys from the map, so its rows are treated
           // neither as missing nor as new. "/sub/x" gives "sub/x" ("sub\x" on Windows); an empty
           // key means the root itself and removes every key.
           String dirKey = CharMatcher.is('/').trimLeadingFrom(current).replace("/", File.separator);
           map.keySet().removeIf(key -> dirKey.isEmpty() || key.startsWith(dirKey + File.separator));
        }
    }

    /**
     * Find out files for all libraries, that are physically not available.
     * For all matching items not available, delete or change status.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void refreshFiles() {
        // Runs in its own new transaction, separate from any transaction of the caller.
        List<AamLibrary> libs = libraryDao.findAll();
        for (AamLibrary lib : libs) {
            String root = lib.getRootpath();
            // A library whose root is unavailable is skipped, so its rows are neither deleted nor
            // marked.
            if (!Files.isDirectory(Path.of(root))) {
                continue;
            }
            // Create map itemKey->id from AAM DB
            Map<String, Integer> map = aamLibraryItemDao.getLibFilesMap(lib.getId());
            // Update map with all matching items found physically
            processFiles(map, root, "");
            for (Map.Entry<String, Integer> item : map.entrySet()) {
                // Null ids are skipped.
                if (item.getValue() == null) {
                    continue;
                }
                // Physically matching file not found internaly
                if (item.getValue() == -1) {
                    // The new row gets only the library and path; no url flag is set here.
                    AamLibraryItem litem = new AamLibraryItem();
                    litem.setLibraryid(lib.getId());
                    litem.setPath(item.getKey());
                    aamLibraryItemDao.save(litem);
                    continue;
               }
                // With syncdel true, the rows of missing files are deleted; otherwise they are
                // marked so that searchLibItems leaves them out.
                if (Boolean.TRUE.equals(lib.getSyncdel())) {
                    // Delete internaly matching item not available physically
                    aamLibraryItemDao.delete(item.getValue());
                    continue;
                }
                // Update status==PATH_NOT_FOUND for internaly matching items not available physically
                AamLibraryItem litem = aamLibraryItemDao.findById(item.getValue());
                litem.setResultTypeEnum(AppEResultType.FS);
                litem.setResult_id(FsEResult.PATH_NOT_FOUND.getCode());
                aamLibraryItemDao.save(litem);
            }
        }
    }
}
