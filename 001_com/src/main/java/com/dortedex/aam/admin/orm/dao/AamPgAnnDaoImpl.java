/*
 * Stores paging announcements and reaches them through their binds. The two lookups run one deep
 * query that joins the matching bind, the items and their library items, and they keep the first
 * announcement by id. Every delete first collects announcement ids with a plain query, then hands
 * them to deleteAnnouncements, which clears items, binds and announcements. create returns the id
 * that save wrote back into the object. No mutable state is kept; the Relations and the DSConf are
 * fixed at construction.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPgAnn;
import com.dortedex.aam.admin.db.model.sub.AamPgAnnBind;
import com.dortedex.aam.admin.db.model.sub.AamPgAnnItem;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPgAnnOwnerType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AamPgAnnDaoImpl implements AamPgAnnDao {

    /**
     * Only the bind that matched is joined, so the loaded bind list holds that bind alone.
     */
    private static final String BIND_JOIN = "join aam_pg_ann_bind apab on apab.pgannid = apa.id " +
            "and apab.type = :type and apab.ownertype = :ownertype and apab.ownerid = :ownerid ";

    /**
     * apa.id comes first so each announcement's rows stay together. Within an announcement, items
     * play by sequence, and id breaks ties between equal sequences.
     */
    private static final String ORDER = " order by apa.id, apai.sequence, apai.id";

    private final DSConf dsConf;

    /**
     * Has no joins; used only by create.
     */
    private final Relation<AamPgAnn> relation = new Relation<>(AamPgAnn.class).withAlias("apa");

    /**
     * Aliases match BIND_JOIN and the item joins of the two lookups.
     */
    private final Relation<AamPgAnn> relationDeep = new Relation<>(AamPgAnn.class).withAlias("apa")
            .withJoins(
                    new ToMany<>(AamPgAnnBind.class).withAlias("apab"),
                    new ToMany<>(AamPgAnnItem.class).withAlias("apai")
                            .withJoins(new ToOnePrim<>(AamLibraryItem.class).withAlias("ali")));

    public AamPgAnnDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public int create(AamPgAnn aamPgAnn) {
        relation.save(dsConf, aamPgAnn);
        // Read after save, which sets the generated id on the object.
        return aamPgAnn.getId();
    }

    /**
     * If several announcements are bound to one owner and type, findFirst keeps the lowest id,
     * since ORDER sorts by apa.id first.
     */
    @Override
    public Optional<AamPgAnn> getByFields(int type, int ownerType, int ownerId) {
        // Inner joins: an announcement whose items have no file is not found here.
        return relationDeep.selectMany(dsConf, BIND_JOIN +
                        "join aam_pg_ann_item apai on apai.pgannid = apa.id " +
                        "join aam_library_item ali on ali.id = apai.fileid" + ORDER,
                params(type, ownerType, ownerId)).stream().findFirst();
    }

    @Override
    public Optional<AamPgAnn> getByFieldsNullableFile(int type, int ownerType, int ownerId) {
        // The left joins keep an announcement with no items, and keep items whose fileid is null
        // or has no library row.
        return relationDeep.selectMany(dsConf, BIND_JOIN +
                        "left join aam_pg_ann_item apai on apai.pgannid = apa.id " +
                        "left join aam_library_item ali on ali.id = apai.fileid" + ORDER,
                params(type, ownerType, ownerId)).stream().findFirst();
    }

    @Override
    public void deleteByFields(int ownerType, int ownerId, int type) {
        // The parameters come in a different order than in getByFields (owner type, owner id,
        // type), but params maps each one by name. Switched-off binds of this owner point at no
        // announcement, so the not-null filter skips them and they are left in place.
        deleteAnnouncements(RsCommand.selectMultipleVectors(dsConf,
                "select distinct pgannid as id from aam_pg_ann_bind where ownertype = :ownertype and ownerid = :ownerid " +
                        "and type = :type and pgannid is not null",
                params(type, ownerType, ownerId)));
    }

    @Override
    public void deleteUnused() {
        // The query is fixed, hence the empty map. An announcement counts as unused when no bind
        // row references it by pgannid, whatever items it has.
        deleteAnnouncements(RsCommand.selectMultipleVectors(dsConf,
                "select a.id from aam_pg_ann a where not exists (select 1 from aam_pg_ann_bind b where b.pgannid = a.id)",
                Map.of()));
    }

    @Override
    public void deleteByFileId(Integer fileId) {
        // Any announcement with at least one item playing the file is deleted whole, including its
        // other items and every bind that points at it.
        deleteAnnouncements(RsCommand.selectMultipleVectors(dsConf,
                "select distinct pgannid as id from aam_pg_ann_item where fileid = :fileid",
                Map.of("fileid", fileId)));
    }

    @Override
    public void deleteBySrcId(Integer sourceId) {
        // Owner type is fixed to DEV_SOURCE and bind type is not filtered, so binds of every
        // announcement type of the source are covered.
        Map<String, Object> params = Map.of("ownertype", NetspkEAamPgAnnOwnerType.DEV_SOURCE.getCode(), "ownerid", sourceId);
        // Ids are read before the bind delete below; after that delete no bind of the source would
        // be left to find them.
        List<LinkedHashMap<String, Object>> ids = RsCommand.selectMultipleVectors(dsConf,
                "select distinct pgannid as id from aam_pg_ann_bind where ownertype = :ownertype and ownerid = :ownerid " +
                        "and pgannid is not null", params);
        // Binds switched off (null pgannid) belong to the source as well.
        RsCommand.execute(dsConf, "delete from aam_pg_ann_bind where ownertype = :ownertype and ownerid = :ownerid", params);
        // The source's own binds are already gone here. deleteAnnouncements still removes binds of
        // other owners that point at these announcements, along with the items and the
        // announcements.
        deleteAnnouncements(ids);
    }

    /**
     * The ids are read before anything is deleted, since the queries that find them go through
     * the binds and items removed here. Items and binds go before the announcement they point at.
     */
    private void deleteAnnouncements(List<? extends Map<String, Object>> rows) {
        // Each id is cast through Number, so any integral type the driver returns becomes an int.
        List<Integer> ids = rows.stream().map(row -> ((Number) row.get("id")).intValue()).toList();
        // With no ids, no statement runs, so no delete is issued with an empty IN list.
        if (ids.isEmpty()) {
            return;
        }
        Map<String, Object> params = Map.of("ids", ids);
        RsCommand.execute(dsConf, "delete from aam_pg_ann_item where pgannid in (:ids)", params);
        RsCommand.execute(dsConf, "delete from aam_pg_ann_bind where pgannid in (:ids)", params);
        // Runs last, after the item and bind deletes have cleared every row here that references
        // these ids.
        RsCommand.execute(dsConf, "delete from aam_pg_ann where id in (:ids)", params);
    }

    /**
     * Shared by the lookups and deleteByFields, so the keys match the :type, :ownertype and
     * :ownerid placeholders of BIND_JOIN and the delete query.
     */
    private static Map<String, Object> params(int type, int ownerType, int ownerId) {
        return Map.of("type", type, "ownertype", ownerType, "ownerid", ownerId);
    }
}
