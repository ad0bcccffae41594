/*
 * Maps AamLibrary rows to LibraryJson and back, field by field. The category is converted between
 * its enum and its stored column form, and availability is checked on disk each time a JSON is
 * built.
 */
package com.dortedex.aam.admin.mapper;

import com.dortedex.aam.admin.api.json.LibraryJson;
import com.dortedex.aam.admin.db.model.sub.AamLibrary;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.stereotype.Component;

/**
 * Converts libraries between aam_library rows and their JSON form.
 */
@Component
public class LibraryMapper {

    /**
     * One static converter serves both directions of the category.
     */
    private static final EnumConverterBase<NetspkEAamSourceCategory> CATEGORY_CONVERTER =
            new EnumConverterBase<>(NetspkEAamSourceCategory.class);

    /**
     * available tells whether the root folder exists on this machine.
     */
    public LibraryJson asJson(AamLibrary library) {
        LibraryJson json = new LibraryJson();
        json.setId(library.getId());
        json.setName(library.getName());
        json.setCategory(CATEGORY_CONVERTER.convertToEntityAttribute(library.getCategory()));
        json.setPath(library.getRootpath());
        // A null root path counts as unavailable without touching the disk; otherwise the path
        // must exist and be a directory at the moment of the call.
        json.setAvailable(library.getRootpath() != null && Files.isDirectory(Path.of(library.getRootpath())));
        return json;
    }

    /**
     * Site and deletion sync are left for the caller to set.
     */
    public AamLibrary asEntity(LibraryJson json) {
        AamLibrary library = new AamLibrary();
        // The id is copied as given, so a JSON without an id yields an entity without one.
        library.setId(json.getId());
        library.setName(json.getName());
        library.setCategory(CATEGORY_CONVERTER.convertToDatabaseColumn(json.getCategory()));
        library.setRootpath(json.getPath());
        return library;
    }
}
