/*
 * Data access for audio sources (aam_dev_source rows, alias ads), built on the nnmapper Relation
 * API over a Spring-supplied DSConf. Each source's propid points into a different table depending
 * on its type (RTP stream, net source, playlist, paging user, input), so every join into those
 * tables also tests ads.type, and only the matching table fills in. Paged and filtered queries
 * build a join block plus a where clause as strings and bind the type codes either inline or as
 * named parameters. The mapper reads joined columns by alias, so aliases in a Relation's join tree
 * must match those in the SQL text. The remaining methods are single-table lookups, counts and
 * checks on input type, power and gain.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDevSourceInput;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;
import com.dortedex.aam.admin.db.model.sub.AamTextProfile;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.db.model.sub.MediaNetSource;
import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;
import com.dortedex.aam.admin.util.AamTemporaryUtil;
import com.dortedex.aam.admin.util.DeviceUtil;
import com.dortedex.aam.admin.util.ObjectFilter;

import cz.nn.netspeaker.common.gen.enums.CcEDestType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.nnmapper.AppendableQuery;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Join;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;
import cz.nn.nnmapper.pagingsorting.PostgresPageUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AamDevSourceDaoImpl implements AamDevSourceDao{

    /**
     * Passed to PostgresPageUtil in getAamDevSources together with the page request; its only key
     * and value is "name".
     */
    public final static Map<String, String> ALLOWED_SORT_COLUMNS = Map.of("name", "name");

    /**
     * Shared, alias-free relation with no joins, used for delete by id and the plain field lookups
     * by category and type.
     */
    private final static Relation<AamDevSource> simpleRelation = new Relation<>(AamDevSource.class);
    
    /**
     * Each alias here must match the table alias used in DEEPJOINS or DEEPJOINS_NAMED_PARAMS. The mapper reads
     * the joined columns by these aliases.
     */
    protected final static Join[] DEEPJOINS_REL = 
            new Join[] { 
                    new ToOnePrim(AamRtpSource.class).withAlias("ars"),
                    new ToOnePrim(MediaNetSource.class).withAlias("mns"),
                    new ToOnePrim(AamPlaylist.class).withAlias("ap"), 
                    new ToOnePrim(CctUsers.class).withAlias("ccu").withJoins(new Join[] { 
                            new ToOne(CctRoutersNumber.class).withAlias("crn") 
                            }),
                    new ToMany(AamPropSource.class).withAlias("aps").withJoins(new Join[] { 
                            new ToOnePrim(AamProp.class).withAlias("apr"), 
                            new ToMany(AamDevAccessoryControl.class).withAlias("adac")
                            }), 
                    new ToOnePrim(AamCategory.class).withAlias("ac"),
                    new ToOnePrim(AamDevSourceInput.class).withAlias("adsi"),
                    new ToOnePrim(AamTextProfile.class).withAlias("atxp"),
                    new ToOnePrim(AamTextSource.class).withAlias("atxs"),
                    new ToOnePrim(AamDev.class).withAlias("ad")
                    };

    /**
     * Root alias ads plus DEEPJOINS_REL; the SQL passed with it must declare every alias in that
     * tree (ars, mns, ap, ccu, crn, aps, apr, adac, ac, adsi, atxp, atxs, ad).
     */
    public final static Relation<AamDevSource> deepRelation = new Relation<>(AamDevSource.class).withAlias("ads").withJoins(DEEPJOINS_REL);
    /**
     * Join block with the type codes written into the SQL, so it needs no extra bound parameters.
     * getAamDevSourcesFiltered relies on that because the filter supplies its own parameter maps.
     * It has no aam_dev join; that method adds alias ad through its filtering joins. The aps, apr
     * and adac joins are one-to-many, and adac matches only PROP_SOURCE_TRIGGER controls. Both
     * PAGING and PAGING_2WAY sources resolve to cct_users, and crn adds that user's routing
     * numbers only where dest_type is USER.
     */
    public final static String DEEPJOINS = " left join aam_rtp_source ars on (ads.propid=ars.id and ads.type="+NetspkEAamSourceType.RTP.getCode()+") " 
            + " left join media_net_source mns on (ads.propid=mns.id and ads.type="+NetspkEAamSourceType.NET_SOURCE.getCode()+") " 
            + " left join aam_playlist ap on (ads.propid=ap.id and ads.type="+NetspkEAamSourceType.PLAYLIST.getCode()+")"
            + " left join cct_users ccu on (ccu.id=ads.propid and (ads.type="+NetspkEAamSourceType.PAGING.getCode()+" or ads.type="+NetspkEAamSourceType.PAGING_2WAY.getCode()+")) " 
            + " left join cct_routers_number crn on (ccu.id=crn.dest_id and crn.dest_type="+CcEDestType.USER.getCode()+") "
            + " left join aam_prop_source aps on aps.sourceid=ads.id "
            + " left join aam_prop apr on (aps.propid=apr.id)"
            + " left join aam_dev_accessory_control adac on (adac.targetid=aps.id and adac.type="+NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode()+") " 
            + " left join aam_category ac on (ads.categoryid = ac.id) "
            + "left join aam_text_profile atxp on (atxp.id = ads.textprofileid)"
            + " left join aam_text_source atxs on (atxs.id = ads.textsourceid)"
            + " left join aam_dev_source_input adsi on (ads.propid = adsi.id and ads.type="+NetspkEAamSourceType.INPUT.getCode()+") ";
    
    /**
     * Same joins as DEEPJOINS, plus aam_dev ad. The source type codes are named parameters (:RTP,
     * :PLAYLIST, :NET_SOURCE, :VOIP, :VOIP2, :CRN_DEST_TYPE) that must be bound from
     * DEEPJOINS_MAP. The control and input codes stay inline.
     */
    public final static String DEEPJOINS_NAMED_PARAMS = " left join aam_rtp_source ars on (ads.propid=ars.id and ads.type=:RTP) " 
            + " left join aam_playlist ap on (ads.propid=ap.id and ads.type=:PLAYLIST) "
            + " left join media_net_source mns on (ads.propid=mns.id and ads.type=:NET_SOURCE) "
            + " left join cct_users ccu on (ccu.id=ads.propid and (ads.type=:VOIP or ads.type=:VOIP2)) " 
            + "left join cct_routers_number crn on (ccu.id=crn.dest_id and crn.dest_type=:CRN_DEST_TYPE) "
            + " left join aam_prop_source aps on aps.sourceid=ads.id "
            + "left join aam_prop apr on (aps.propid=apr.id) "
            + " left join aam_dev_accessory_control adac on (adac.targetid=aps.id and adac.type="+NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode()+") " 
            + " left join aam_category ac on (ads.categoryid = ac.id) "
            + "left join aam_text_profile atxp on (atxp.id = ads.textprofileid)"
            + " left join aam_text_source atxs on (atxs.id = ads.textsourceid)"
            + " left join aam_dev_source_input adsi on (ads.propid = adsi.id and ads.type="+NetspkEAamSourceType.INPUT.getCode()+") "
            + " left join aam_dev ad on (ads.devid = ad.id)";
            
    
    /**
     * Holds one value for each named parameter in DEEPJOINS_NAMED_PARAMS. Map.of makes it
     * immutable, so callers copy it into a HashMap before adding their own parameters.
     */
    public final static Map<String, Object> DEEPJOINS_MAP = Map.of(
            "RTP", NetspkEAamSourceType.RTP.getCode(), 
            "PLAYLIST", NetspkEAamSourceType.PLAYLIST.getCode(),
            "NET_SOURCE", NetspkEAamSourceType.NET_SOURCE.getCode(),
            "VOIP", NetspkEAamSourceType.PAGING.getCode(),
            "CRN_DEST_TYPE", CcEDestType.USER.getCode(),
            "VOIP2", NetspkEAamSourceType.PAGING_2WAY.getCode()
            );
    
    /**
     * AND and WHERE both carry surrounding spaces so they can be concatenated directly after the
     * previous SQL fragment.
     */
    public static final String AND = " and ";
    public static final String WHERE = " where ";
    /**
     * Data source configuration handed to every Relation call in this class.
     */
    private final DSConf dsConf;
    /**
     * Used only to look up the private leader device when a saved source has no device.
     */
    private final AamDevDao aamDevDao;
    
    /**
     * Returns the same instance it was given, after the mapper has saved it.
     */
    @Override
    public AamDevSource saveAamDevSource(AamDevSource aamDevSource) {
        // A source without a device is attached to the private leader device before it is written.
        // If aamDevDao returns null, getId throws a NullPointerException.
        if(aamDevSource.getDevid() == null) {
            AamDev aamDevLeader = aamDevDao.getPrivateLeaderDevice();
            aamDevSource.setDevid(aamDevLeader.getId());
        } 
        // A new relation per call, configured with withNonInsertableNulls; updateAamDevSource uses
        // withNonUpdatableNulls instead.
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withNonInsertableNulls();
        relation.save(dsConf, aamDevSource);
        return aamDevSource;
    }

    @Override
    public void deleteAamDevSource(int id) {
        simpleRelation.deleteOneById(dsConf, id);
    }

    @Override
    public AamDevSource getAamDevSource(Integer streamId) {
        // The deep join block is followed directly by the id filter, and the whole string goes to
        // deepRelation, whose alias tree matches those joins.
        String condition = DEEPJOINS_NAMED_PARAMS + "where ads.id=:adsId";
        // Copies the immutable DEEPJOINS_MAP so adsId can be added next to the type-code
        // parameters.
        Map<String, Object> parameters = new HashMap<>(DEEPJOINS_MAP);
        parameters.put("adsId", streamId);
        return deepRelation.selectOne(dsConf, condition, parameters);
    }

    @Override
    public AamDevSource getAamDevSourceWithDev(Integer streamId) {
        // Light variant that loads only the source and its device (alias ad), without the
        // type-specific joins.
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withAlias("ads").withJoins(
                new ToOnePrim(AamDev.class).withAlias("ad")
                );
        String condition = "left join aam_dev ad on (ads.devid=ad.id) where ads.id=:adsId";
        return relation.selectOne(dsConf, condition, Map.of("adsId", streamId));
    }

    @Override
    public Page<AamDevSource> getAamDevSources(Pageable pageable, String query, List<NetspkEAamSourceType> sourceType, NetspkEAamSourceCategory category, Integer zoneId, Integer deviceZoneId, List<Integer> deviceTypeInts, Boolean isBridge, boolean includeTemporary) {
        // Join tree for the list view. It goes deeper than DEEPJOINS_REL, adding RTP payload types
        // (arsp), playlist items with their library files (api, ali) and net source entries
        // (mnse). Each alias must appear in the SQL built below.
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withAlias("ads").withJoins(
                new ToOnePrim(AamRtpSource.class).withAlias("ars").withJoins(
                        new ToMany(AamRtpSourcePt.class).withAlias("arsp")
                )
                , new ToOnePrim(AamPlaylist.class).withAlias("ap").withJoins(
                        new ToMany(AamPlaylistItem.class).withAlias("api").withJoins(
                                new ToOnePrim(AamLibraryItem.class).withAlias("ali")
                                )
                )
                , new ToOnePrim(MediaNetSource.class).withAlias("mns").withJoins(
                        new ToMany(MediaNetSourceEntry.class).withAlias("mnse")
                )
                , new ToOnePrim(CctUsers.class).withAlias("ccu").withJoins(
                        new ToOne(CctRoutersNumber.class).withAlias("crn")
                        )
                , new ToMany(AamPropSource.class).withAlias("aps").withJoins(
                        new ToOnePrim(AamProp.class).withAlias("apr")
                        , new ToMany(AamDevAccessoryControl.class).withAlias("adac")
                        )
                , new ToOnePrim(AamCategory.class).withAlias("ac"),
                  new ToOnePrim(AamDevSourceInput.class).withAlias("adsi"),
                  new ToOnePrim(AamTextProfile.class).withAlias("atxp"),
                  new ToOnePrim(AamTextSource.class).withAlias("atxs"),
                  new ToOnePrim(AamDev.class).withAlias("ad")
        );
        // When zoneId is set, aps and apr become inner joins, so sources without a prop row drop
        // out before the apr.objectid filter. For example, zoneId=5 produces " join
        // aam_prop_source aps ...", while null produces "left join aam_prop_source aps ...". The
        // aam_temporary join finds temporary markers for this source (object type in
        // DEV_SOURCE_TYPES), so atm.id is null when there is none.
        String condition = "left join aam_rtp_source ars on (ads.propid=ars.id and ads.type=:RTP) " 
                + "left join aam_rtp_source_pt arsp on arsp.sourceid=ars.id "
                + "left join aam_playlist ap on (ads.propid=ap.id and ads.type=:PLAYLIST) "
                + "left join aam_playlist_item api on (api.playlistid=ap.id) "
                + "left join aam_library_item ali on (api.fileid=ali.id) "
                + "left join media_net_source mns on (ads.propid=mns.id and ads.type=:NET_SOURCE) "
                + "left join media_net_source_entry mnse on mnse.sourceid=mns.id "
                + "left join cct_users ccu on (ccu.id=ads.propid and (ads.type=:VOIP or ads.type=:VOIP2)) " 
                + "left join cct_routers_number crn on (ccu.id=crn.dest_id and crn.dest_type=:CRN_DEST_TYPE) "
                + (zoneId == null ? "left" : "") + " join aam_prop_source aps on aps.sourceid=ads.id "
                + (zoneId == null ? "left" : "") + " join aam_prop apr on (aps.propid=apr.id)"
                + "left join aam_dev_accessory_control adac on (adac.targetid=aps.id and adac.type="+NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode()+")"
                + "left join aam_category ac on (ads.categoryid = ac.id) "
                + "left join aam_text_profile atxp on (atxp.id = ads.textprofileid) "
                + "left join aam_text_source atxs on (atxs.id = ads.textsourceid)"
                + "left join aam_dev_source_input adsi on (ads.propid = adsi.id and ads.type="+NetspkEAamSourceType.INPUT.getCode()+") "
                + "left join aam_dev ad on (ads.devid = ad.id)"
                + "left join aam_temporary atm on (ads.id = atm.objectid and atm.objecttype in (:TEMPORARY_TYPES))";
        // The sink and zone-sink joins must be added before any where text is appended, and only
        // when deviceZoneId is set, because only then does a condition refer to azs.
        if(deviceZoneId != null) {
            condition += " left join aam_dev_sink adsk on (adsk.devid = ads.devid) "
                    + " left join aam_zone_sink azs on (azs.sinkid = adsk.id) ";
        }
        
        // Binds the named type codes used in the join text above, and the list of temporary object
        // types for the aam_temporary join.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("RTP", NetspkEAamSourceType.RTP.getCode());
        parameters.put("PLAYLIST", NetspkEAamSourceType.PLAYLIST.getCode());
        parameters.put("NET_SOURCE", NetspkEAamSourceType.NET_SOURCE.getCode());
        parameters.put("VOIP", NetspkEAamSourceType.PAGING.getCode());
        parameters.put("VOIP2", NetspkEAamSourceType.PAGING_2WAY.getCode());
        parameters.put("CRN_DEST_TYPE", CcEDestType.USER.getCode());
        parameters.put("TEMPORARY_TYPES", AamTemporaryUtil.DEV_SOURCE_TYPES);
        
        // The first filter that applies opens the clause with WHERE and later ones use AND. For
        // example, query "Lobby" with a category gives " where ads.name LIKE :query and  ac.type =
        // :categoryType".
        boolean whereAdded = false;
        if(query != null) {
            condition += WHERE + "ads.name LIKE :query";
            // Appending % makes this a prefix match, and LIKE in Postgres is case sensitive. An
            // empty query becomes "%" and matches every non-null name.
            parameters.put("query", query + "%");
            whereAdded = true;
        }
        if(sourceType != null){
            condition += (whereAdded ? AND : WHERE) + " ads.type in (:type)";
            // The enum list is turned into its numeric codes so it can be bound to the in (:type)
            // list.
            parameters.put("type", sourceType.stream().map(NetspkEAamSourceType::getCode).toList());
            whereAdded = true;
        }
        if(category != null) {
            condition += (whereAdded ? AND : WHERE) + " ac.type = :categoryType";
            parameters.put("categoryType", category.getCode());
            whereAdded = true;
        }
        if (zoneId != null) {
            // apr is an inner join here (see the zoneId switch above), so this keeps sources with
            // at least one prop whose objectid equals zoneId.
            condition += (whereAdded ? AND : WHERE) + " apr.objectid = :zoneId";
            parameters.put("zoneId", zoneId);
            whereAdded = true;
        }
        if(deviceZoneId != null) {
            // Matches sources whose device feeds a sink assigned to the given zone, using the
            // joins added only when deviceZoneId is not null.
            condition += (whereAdded ? AND : WHERE) + " azs.zoneid = :deviceZoneId";
            parameters.put("deviceZoneId", deviceZoneId);
            whereAdded = true;
        }
        if(deviceTypeInts != null) {
            condition += (whereAdded ? AND : WHERE) + " ad.type in (:deviceTypeInts)";
            parameters.put("deviceTypeInts", deviceTypeInts);
            whereAdded = true;
        }
        if(isBridge != null) {
            // adsi is only filled for INPUT sources, so any non-null isBridge also excludes every
            // other source type.
            condition += (whereAdded ? AND : WHERE) + " adsi.bridge = :isBridge";
            parameters.put("isBridge", isBridge);
            whereAdded = true;
        }
        // Anti-join: with includeTemporary false, only sources without a matching aam_temporary
        // row are kept.
        if(!includeTemporary) {
            condition += (whereAdded ? AND : WHERE) + " atm.id IS NULL";
        }

        // Hands the relation, page request, sort column map, root alias and the assembled
        // condition and parameters to PostgresPageUtil, which runs the paged query and builds the
        // Page.
        return PostgresPageUtil.selectPagedResult(dsConf, relation, pageable, ALLOWED_SORT_COLUMNS, "ads", condition, parameters);
    }

    @Override
    public Page<AamDevSource> getAamDevSourcesFiltered(Pageable pageable, ObjectFilter filter) {
            // By default the device, its zones and discovery data are joined through the source's own device
            String additionalFilteringJoins =
                    " " +
                            " left join aam_dev ad on ad.id = ads.devid" +
                            " left join aam_dis_dev add on add.stringid = ad.stringid" +
                            " left join aam_dev_sink adsk on adsk.devid = ad.id" +
                            " left join aam_zone_sink azs on azs.sinkid = adsk.id" +
                            " left join aam_zone az on azs.zoneid = az.id";

            // Scans the filter's parameters for any key starting with ads_type whose value equals
            // the PAGING_2WAY code. Such values must be Integers, or the (int) cast throws
            // ClassCastException.
            for (final Map.Entry<String, Object> e : filter.getParameterMap().entrySet()) {
                if (e.getKey().startsWith("ads_type") && e.getValue() != null
                        && (int) e.getValue() == NetspkEAamSourceType.PAGING_2WAY.getCode()) {
                    // When filtering by the 2nd type of intercom, the device is reached
                    // through the sink referenced by the source's prop
                    additionalFilteringJoins =
                            " " +
                                    " left join aam_dev_sink adsk on (adsk.id = apr.objectid and apr.objecttype = 3)" +
                                    " left join aam_dev ad on ad.id = adsk.devid" +
                                    " left join aam_dis_dev add on add.stringid = ad.stringid" +
                                    " left join aam_zone_sink azs on azs.sinkid = adsk.id" +
                                    " left join aam_zone az on azs.zoneid = az.id";
                    // The first match decides; the joins are swapped once and the rest of the map
                    // is not checked.
                    break;
                }
            }


            // Two queries share one join block and where clause. The count uses the plain
            // parameter map and no sort, while the list adds the filter's sort string and its
            // paged parameter map. The Page is assembled from both results.
            String whereString = filter.getWhereString();
            String conditionCount = DEEPJOINS + additionalFilteringJoins + whereString;
            String conditionFull  = DEEPJOINS + additionalFilteringJoins + whereString + filter.getSortString();

            List<AamDevSource> aamDevSources = deepRelation.selectMany(dsConf, new SimpleQuery(conditionFull, filter.getPagebleParameterMap()));
            long count = deepRelation.selectCount(dsConf, new SimpleQuery(conditionCount, filter.getParameterMap()));
            return new PageImpl<>(aamDevSources, pageable, count);
    }

    @Override
    public AamDevSource updateAamDevSource(AamDevSource aamDevSource) {
        // Unlike saveAamDevSource, this never fills in a missing devid, and its relation is
        // configured with withNonUpdatableNulls.
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withNonUpdatableNulls();
        relation.save(dsConf, aamDevSource);
        return aamDevSource;
    }
    
    @Override
    public List<AamDevSource> getPureSources(Collection<NetspkEAamSourceType> sourceType
        , Collection<NetspkEAamSourceCategory> category
            , Integer zoneId, Boolean hasScheduler) {
        // Loads only the source and its category, with root alias s. Alias ap here is aam_prop,
        // not the playlist alias used elsewhere in this class.
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withAlias("s")
                .withJoins(new ToOnePrim(AamCategory.class).withAlias("ac"));
        
        // With a zone, inner joins keep only sources linked through a prop whose object type is
        // ZONE and whose objectid is that zone. Without a zone, the base query is just the
        // category left join, and the next conditions start the where clause.
        AppendableQuery appendableQuery = zoneId != null 
                ? new AppendableQuery(
                "join aam_prop_source aps on aps.sourceid=s.id join aam_prop ap on aps.propid=ap.id "
                + "join aam_zone z on (ap.objecttype=:objectType and ap.objectid=z.id) "
                + "left join aam_category ac on (s.categoryid = ac.id) where z.id=:zoneId",
                Map.of("objectType", NetspkEAamPropType.ZONE.getCode(), "zoneId", zoneId), true) 
                : new AppendableQuery(" left join aam_category ac on (s.categoryid = ac.id)");
        // Only null skips this filter; a non-null collection is always turned into a code list for
        // in (:type).
        if(sourceType != null) {
            appendableQuery.appendCondition("s.type in (:type)", Map.of("type", sourceType.stream().map(NetspkEAamSourceType::getCode).toList()));
        }
        // An empty category collection is treated like null and adds no filter.
        if(category != null && category.size() > 0) {
            appendableQuery.appendCondition("ac.type in (:categoryType)", Map.of("categoryType", category.stream().map(NetspkEAamSourceCategory::getCode).toList()));
        }
        // The scheduler test references aps, which is only joined when zoneId is set, so
        // hasScheduler is ignored without a zone. True keeps sources whose prop-source link has an
        // AAM_PROP_SOURCE scheduler, and false keeps those without one.
        if(hasScheduler != null && zoneId != null) {
            if(hasScheduler) {
                appendableQuery.appendCondition("exists(select 1 from db_itf_schedulers dis where dis.extid=aps.id and type=:schedType)"
                        , Map.of("schedType", DbitfESchedulerType.AAM_PROP_SOURCE.getCode()));
            } else {
                appendableQuery.appendCondition("not exists(select 1 from db_itf_schedulers dis where dis.extid=aps.id and type=:schedType)"
                        , Map.of("schedType", DbitfESchedulerType.AAM_PROP_SOURCE.getCode()));
            }
        }
        List<AamDevSource> selectMany = relation.selectMany(dsConf, appendableQuery);
        
        return selectMany;
    }

    @Override
    public boolean isUsedByIntercom(Integer devid) {
        // True when the count from getNumberUsedByIntercom is at least 1.
        return getNumberUsedByIntercom(devid) > 0;
    }

    @Override
    public Long getNumberUsedByIntercom(Integer devid) {
        // Counts PAGING_2WAY sources whose monitorid points to the source row with id equal to
        // devid. The join to ads2 also requires that row to exist.
        Relation<AamDevSource> sourceRelation = new Relation<>(AamDevSource.class).withAlias("ads");
        SimpleQuery simpleQuery = new SimpleQuery(
                "join aam_dev_source ads2 on ads2.id = ads.monitorid where ads.type = :type and ads2.id = :devid", 
                Map.of("devid", devid, "type", NetspkEAamSourceType.PAGING_2WAY.getCode()));
        return sourceRelation.selectCount(dsConf, simpleQuery);
    }

    @Override
    public List<NetspkEAamInputType> getInputs(NetspkEAamDevType devType) {
        // Thin wrapper over DeviceUtil's table of input types per device type.
        return DeviceUtil.getInputTypes(devType);
    }

    @Override
    public Boolean getAvailablePower(NetspkEAamInputType inputType) {
        // A null inputType throws NullPointerException here.
        return inputType.isPower();
    }

    @Override
    public boolean checkCorrectPowerOption(Boolean micPower, NetspkEAamInputType inputType) {
        // A null micPower means the caller did not ask for power, so any input type passes. False
        // also always passes, and true passes only for an input type whose isPower() is true.
        if(micPower == null) {
            return true;
        }
        return (!micPower) || (inputType.isPower());
    }

    @Override
    public boolean checkCorrectInputType(NetspkEAamDevType devType, NetspkEAamInputType inputType) {
        // Valid only when the input type is among those DeviceUtil lists for the device type.
        return DeviceUtil.getInputTypes(devType).contains(inputType);
    }

    @Override
    public boolean checkCorrectInputGain(Integer inputGain, NetspkEAamDevType devType) {
        // Both bounds are inclusive. With a minimum of -10 and a maximum of 20, the values -10 and
        // 20 pass and 21 fails. A null inputGain throws on unboxing.
        return inputGain >= devType.getInputGmin() && inputGain <= devType.getInputGmax();
    }

    /**
     * Finds all AamDevSources where AamDevSource.type = type and AamDevSource.propId = propId
     * @param propId
     * @return List of AamDevSources
     */
    @Override
    public List<AamDevSource> findSourceByPropId(NetspkEAamSourceType type, Integer propId) {
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withAlias("ads");
        // The type is matched by its numeric code, the same way findByPropIdAndType matches it.
        return relation.loadManyByFields(dsConf, Map.of("type", type.getCode(), "propid", propId));
    }

    /**
     * Finds all AamDevSources with categoryId specified as only parameter.
     * @param categoryId
     * @return List of AamDevSources
     */
    @Override
    public List<AamDevSource> findSourceByCategoryId(Integer categoryId) {
        return simpleRelation.loadManyByFields(dsConf, Map.of("categoryid", categoryId));
    }

    /**
     * @param type
     * @return List of AamDevSources
     */
    @Override
    public List<AamDevSource> findSourceByType(Integer type) {
        // Takes the raw numeric type code rather than the enum.
        return simpleRelation.loadManyByFields(dsConf, Map.of("type", type));
    }

    @Override
    public List<AamDevSource> findSourceByDevId(Integer devId) {
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class);
        return relation.loadManyByFields(dsConf, Map.of("devid", devId));
    }

    @Override
    public List<AamDevSource> findSourceWithInputByDevId(Integer devId) {
        // The inner join keeps only sources whose propid matches a row in aam_dev_source_input,
        // and the mapper fills the input as alias adsi.
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withAlias("ads").withJoins(
                new ToOnePrim(AamDevSourceInput.class).withAlias("adsi"));
        String joinQuery = " join aam_dev_source_input adsi on adsi.id = ads.propid where ads.devid = :devId";
        return relation.loadMany(dsConf, joinQuery, Map.of("devId", devId));
    }

    @Override
    public List<AamDevSource> findByPropIdAndType(Integer mediaNetSourceId, NetspkEAamSourceType type){
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class);
        return relation.loadManyByFields(dsConf, Map.of("propid", mediaNetSourceId, "type", type.getCode()));
    }

    @Override
    public Optional<AamDevSource> findByIdAndType(Integer id, NetspkEAamSourceType type){
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class);
        // Returns empty when no row has this id, and also when the row exists but has a different
        // type.
        return relation.selectOneOpt(dsConf, "where id=:id and type=:type", Map.of("id",id, "type", type.getCode()));
    }

    @Override
    public List<AamDevSource> listByIds(Set<Integer> ids) {
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withAlias("ads").withJoins(
                        new ToOnePrim(AamCategory.class).withAlias("ac"),
                        new ToOnePrim(AamDevSourceInput.class).withAlias("adsi"))
                ;

        // The input is joined only for INPUT sources, as in DEEPJOINS. Ids with no row are simply
        // absent from the result.
        return relation.selectMany(dsConf, "left join aam_category ac on (ads.categoryid = ac.id) "
                + "left join aam_dev_source_input adsi on (ads.propid = adsi.id and ads.type="+NetspkEAamSourceType.INPUT.getCode()+") " +
                "where ads.id in (:ids)", Map.of("ids",ids));
    }

    @Override
    public Optional<AamDevSource> findById(Integer id) {
        Relation<AamDevSource> relation = new Relation<>(AamDevSource.class);
        // Returns the bare row with no joins, and an empty Optional when the id does not exist.
        return relation.selectOneOpt(dsConf, " where id = :id", Map.of("id", id));
    }
}
