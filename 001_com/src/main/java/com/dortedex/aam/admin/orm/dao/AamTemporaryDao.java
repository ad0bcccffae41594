/*
 * Declares saving of AamTemporary records and lookups by object id and types, by owner id, or by
 * types alone.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTemporary;

import java.util.List;
import java.util.Optional;

public interface AamTemporaryDao {

    void save(AamTemporary aamTemporary);

    Optional<AamTemporary> findByObjectIdAndTypes(Integer id, List<Integer> objectTypes);

    List<AamTemporary> getByOwnerId(Integer id);

    List<AamTemporary> findByTypes(List<Integer> objectTypes);

}
