/*
 * Declares the management of audio libraries, each identified by an integer id. It covers the
 * libraries themselves, their files and directories, URL items, search, and item ids.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.LibraryDeleteFileResultJson;
import com.dortedex.aam.admin.api.json.LibraryDeleteFilesJson;
import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.LibraryJson;
import com.dortedex.aam.admin.api.json.LibrarySearchJson;
import com.dortedex.aam.admin.api.json.LibraryUrlItemJson;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Flux;

/**
 * Audio libraries: folders on disk whose supported files are the library items.
 */
public interface LibraryService {

    List<LibraryJson> listLibraries();

    LibraryJson getLibrary(int libId);

    /**
     * Returns the new library's id as an int; like updateLibraryRootPath, it also takes a
     * createPath flag.
     */
    int createLibrary(LibraryJson libraryJson, boolean createPath);

    void updateLibraryRootPath(int libId, String newRootPath, boolean createPath);

    void deleteLibrary(int libId);

    /**
     * Lists files page by page under a path inside the library.
     */
    Page<LibraryItemJson> listFiles(int libId, String libPath, Pageable pageable);

    LibraryItemJson getItem(int libId, int itemId);

    Resource loadFileAsResource(int libId, String fileName);

    void storeFile(int libId, String libPath, MultipartFile file);

    void createDirectory(int libId, String libPath);

    /**
     * Reports deletion as a reactive stream of per-item results rather than as a single return
     * value.
     */
    Flux<LibraryDeleteFileResultJson> deleteFilesDirs(int libId, LibraryDeleteFilesJson filesToDelete);

    List<LibraryItemJson> searchFiles(int libId, LibrarySearchJson searchJson, MultiValueMap<String, String> allRequestParams);

    /**
     * Takes file paths within the library and returns item ids as a list.
     */
    List<Integer> acquireIds(int libId, List<String> filePaths);

    LibraryUrlItemJson createUrl(int libId, LibraryUrlItemJson urlJson);

    void deleteUrl(int libId, Integer itemId);

    Boolean hasFiles(int libId, LibrarySearchJson searchJson);

    void refreshFiles();
}
