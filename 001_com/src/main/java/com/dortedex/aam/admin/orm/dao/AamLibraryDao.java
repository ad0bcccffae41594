package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibrary;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * DAO for {@link AamLibrary}
 *
 */
public interface AamLibraryDao {
    /**
     * Inserts or updates a {@link AamLibrary}
     *
     * @param aamLibrary {@link AamLibrary}
     */
    void save(AamLibrary aamLibrary);

    /**
     * Loads all {@link AamLibrary}
     *
     * @return {@link List} of {@link AamLibrary}
     */
    List<AamLibrary> findAll();

    /**
     * Loads the one {@link AamLibrary} by id.
     *
     * @param libId Id of the {@link AamLibrary} to load.
     * @return {@link Optional} with found {@link AamLibrary} or empty {@link Optional}.
     */
    Optional<AamLibrary> findById(int libId);

    /**
     * Delete {@link AamLibrary} by id.
     *
     * @param libId Id of the {@link AamLibrary} to delete.
     */
    void delete(int libId);

    /**
     * Load one librare including its library items
     * 
     * @param libraryId library Id
     * @return May be null optional
     */
    Optional<AamLibrary> findByIdWithItems(int libraryId);

    /** find  by category */
    AamLibrary findByCategory(NetspkEAamSourceCategory category);
    
    /**
     * Loads library by ids.
     *
     * @param ids libraries ids
     * @return found libraries
     */
    List<AamLibrary> listByIds(Set<Integer> ids);

}
