/*
 * Stores, loads and deletes libraries through one shared relation with no alias, so its filters
 * name columns unqualified. Only findByIdWithItems builds a joined relation that also brings in
 * the library items.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.util.NeedOneUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Implementation of {@link AamLibraryDao}
 *
 */
@Component
public class AamLibraryDaoImpl implements AamLibraryDao {

   
    private final DSConf dsConf ;
    private Relation<AamLibrary> relation = new Relation<>(AamLibrary.class);


    public AamLibraryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamLibrary aamLibrary) {
        relation.save(dsConf, aamLibrary);
    }

    @Override
    public void delete(int libId) {
        relation.deleteOneById(dsConf, libId);
    }

    @Override
    public List<AamLibrary> findAll() {
        return relation.loadManyAll(dsConf);
    }

    @Override
    public Optional<AamLibrary> findById(int libId) {
        return relation.loadOneByIdOpt(dsConf, libId);
    }

    @Override
    public Optional<AamLibrary> findByIdWithItems(int libraryId) {
        // This local relation shadows the field and adds the items under alias ali, matching the
        // SQL below.
        Relation<AamLibrary> relation = new Relation<>(AamLibrary.class)
                .withAlias("al")
                .withJoins(new ToMany<>(AamLibraryItem.class).withAlias("ali"));

        // Inner join: a library with no items yields an empty Optional, not a library with an
        // empty item list.
        return relation.selectOneOpt(dsConf,
                "join aam_library_item ali on ali.libraryid=al.id where al.id=:libraryId",
                Map.of("libraryId", libraryId));
    }

    @Override
    public AamLibrary findByCategory(NetspkEAamSourceCategory category) {
        // category.getCode() throws NullPointerException on a null category;
        // NeedOneUtil.getJustOne picks the result from the list of matches.
        return NeedOneUtil.getJustOne(relation.loadMany(dsConf, "where category=:category",
                Map.of("category", category.getCode())), AamLibrary.class);
    }

    @Override
    public List<AamLibrary> listByIds(Set<Integer> ids) {
        return relation.selectMany(dsConf, " where id in (:ids)", Map.of("ids", ids));
    }
}
