// Part of the engine stand-in (see EngineStandIn): stands in for the engine's volume aggregation,
// which keeps aam_prop_stat (each prop's parent in the tree and effective mute) and
// aam_prop_category_stat (each prop's effective volume, limits and mute per source category) in step
// with the zone tree and the props. ZoneVolumeServiceImpl (listVolumes, prop2json) and
// VolumesNotificationProducer read these rows.
package com.dortedex.aam.stubs.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every prop but a site's has a parent: the prop of the PHYSICAL zone that binds its zone
 * (aam_zone_bind) or holds its sink (aam_zone_sink), else the prop of its site (its zone's or its
 * device's, else the first site's). A site's prop is the top of the tree: its own values are its
 * effective ones and it gets no stat row (the readers then take its own values).
 * <p>
 * Per category (aam_category) a prop's effective values are its parent's combined with its own
 * aam_prop_category row (none: offset 0, no limits, mute DEFAULT): the volume offsets (thousandths
 * of a dB) add up and the sum is kept within the limits; the limits are the narrower of both
 * (Integer.MIN_VALUE and MAX_VALUE: none); the mute is the prop's own unless DEFAULT, else the
 * parent's (FALSE above the site). aam_prop.mute is inherited the same way into aam_prop_stat.mute.
 * <p>
 * Each pass computes every prop's rows and writes those that differ; rows of props that are gone
 * or belong to a site are deleted. The tables' triggers send NOTIFY subscribe.
 */
final class PropStats implements EngineStandIn.Task {

    private static final int DEFAULT = -1;

    private static final int FALSE = 0;

    private static final int UNKNOWN = 0;

    private static final int SITE = 1;

    private static final int ZONE = 2;

    /**
     * Each prop with the prop of the PHYSICAL (0) zone above it (for a ZONE (2) or DEV_SINK (3)
     * prop) and the prop of its site (SITE (1)).
     */
    private static final String PROPS = "select p.id, p.objecttype, p.mute,"
            + " coalesce((select pp.id from aam_zone_bind b join aam_zone pz on pz.id = b.zoneid and pz.type = 0"
            + "  join aam_prop pp on pp.objecttype = 2 and pp.objectid = pz.id"
            + "  where p.objecttype = 2 and b.childid = p.objectid order by b.id limit 1),"
            + " (select pp.id from aam_zone_sink s join aam_zone pz on pz.id = s.zoneid and pz.type = 0"
            + "  join aam_prop pp on pp.objecttype = 2 and pp.objectid = pz.id"
            + "  where p.objecttype = 3 and s.sinkid = p.objectid order by s.id limit 1)) as zoneparent,"
            + " (select sp.id from aam_prop sp where sp.objecttype = 1"
            + "  order by sp.objectid is distinct from coalesce(z.siteid, d.siteid), sp.id limit 1) as siteparent"
            + " from aam_prop p left join aam_zone z on p.objecttype = 2 and z.id = p.objectid"
            + " left join aam_dev_sink ds on p.objecttype = 3 and ds.id = p.objectid left join aam_dev d on d.id = ds.devid"
            + " order by p.id";

    /**
     * A prop's effective mute and, per category id, its volume, minimum, maximum and mute.
     */
    private record Values(int mute, Map<Integer, List<Integer>> categories) {
    }

    private final Map<Integer, Map<String, Object>> props = new LinkedHashMap<>();

    private final Map<Integer, Map<Integer, Map<String, Object>>> own = new HashMap<>();

    private final Map<Integer, Values> computed = new HashMap<>();

    private final Set<Integer> visiting = new HashSet<>();

    private List<Integer> categories;

    @Override
    public void runOnce(Db db) throws Exception {
        props.clear();
        own.clear();
        computed.clear();
        for (Map<String, Object> prop : db.rows(PROPS)) {
            props.put(Db.integer(prop.get("id")), prop);
        }
        for (Map<String, Object> row : db.rows("select propid, categoryid, volume, minvolume, maxvolume, mute"
                + " from aam_prop_category order by id")) {
            own.computeIfAbsent(Db.integer(row.get("propid")), id -> new HashMap<>()).putIfAbsent(Db.integer(row.get("categoryid")), row);
        }
        categories = db.rows("select id from aam_category order by id").stream().map(row -> Db.integer(row.get("id"))).toList();

        Map<Integer, Map<String, Object>> stats = new HashMap<>();
        db.rows("select propid, parenttype, parentid, mute from aam_prop_stat").forEach(row -> stats.put(Db.integer(row.get("propid")), row));
        Map<List<Integer>, List<Integer>> categoryStats = new HashMap<>();
        List<Integer> extra = new ArrayList<>();
        for (Map<String, Object> row : db.rows("select id, propid, categoryid, volume, minvolume, maxvolume, mute"
                + " from aam_prop_category_stat order by id")) {
            List<Integer> values = Arrays.asList(Db.integer(row.get("id")), Db.integer(row.get("volume")), Db.integer(row.get("minvolume")),
                    Db.integer(row.get("maxvolume")), Db.integer(row.get("mute")));
            if (categoryStats.putIfAbsent(Arrays.asList(Db.integer(row.get("propid")), Db.integer(row.get("categoryid"))), values) != null) {
                extra.add(values.getFirst());
            }
        }

        int changed = 0;
        for (Map<String, Object> prop : props.values()) {
            int propId = Db.integer(prop.get("id"));
            if (isSite(prop)) {
                continue;
            }
            Integer parentId = parentId(prop);
            int parentType = prop.get("zoneparent") != null ? ZONE : parentId != null ? SITE : UNKNOWN;
            Values values = values(propId);
            Map<String, Object> stat = stats.remove(propId);
            if (stat == null) {
                changed += db.change("aam_prop_stat", Db.INSERT, "insert into aam_prop_stat as s (propid, parenttype, parentid, mute)"
                        + " values (?, ?, ?, ?) returning s.propid as id, row_to_json(s)::text as j",
                        propId, parentType, parentId, values.mute()).size();
            } else if (!Arrays.asList(parentType, parentId, values.mute()).equals(
                    Arrays.asList(Db.integer(stat.get("parenttype")), Db.integer(stat.get("parentid")), Db.integer(stat.get("mute"))))) {
                changed += db.change("aam_prop_stat", Db.UPDATE, "update aam_prop_stat s set parenttype = ?, parentid = ?, mute = ?"
                        + " where s.propid = ? returning s.propid as id, row_to_json(s)::text as j",
                        parentType, parentId, values.mute(), propId).size();
            }
            for (Map.Entry<Integer, List<Integer>> category : values.categories().entrySet()) {
                List<Integer> want = category.getValue();
                List<Integer> have = categoryStats.remove(List.of(propId, category.getKey()));
                if (have == null) {
                    changed += db.change("aam_prop_category_stat", Db.INSERT, "insert into aam_prop_category_stat as c"
                            + " (propid, categoryid, volume, minvolume, maxvolume, mute) values (?, ?, ?, ?, ?, ?)"
                            + " returning c.id, row_to_json(c)::text as j", propId, category.getKey(), want.get(0), want.get(1), want.get(2),
                            want.get(3)).size();
                } else if (!want.equals(have.subList(1, 5))) {
                    changed += db.change("aam_prop_category_stat", Db.UPDATE, "update aam_prop_category_stat c set volume = ?,"
                            + " minvolume = ?, maxvolume = ?, mute = ? where c.id = ? returning c.id, row_to_json(c)::text as j",
                            want.get(0), want.get(1), want.get(2), want.get(3), have.getFirst()).size();
                }
            }
        }
        categoryStats.values().forEach(row -> extra.add(row.getFirst()));
        changed += db.change("aam_prop_category_stat", Db.DELETE, "delete from aam_prop_category_stat c where c.id = any(?)"
                + " returning c.id, row_to_json(c)::text as j", db.intArray(extra)).size();
        changed += db.change("aam_prop_stat", Db.DELETE, "delete from aam_prop_stat s where s.propid = any(?)"
                + " returning s.propid as id, row_to_json(s)::text as j", db.intArray(List.copyOf(stats.keySet()))).size();
        db.commit();
        if (changed > 0) {
            EngineStandIn.log("prop stats: %d rows written or removed", changed);
        }
    }

    /**
     * The prop's effective values: its parent's combined with its own. Above the site (and on a
     * cycle of zone binds) there is nothing: offset 0, no limits, not muted.
     */
    private Values values(Integer propId) {
        Values known = propId == null ? null : computed.get(propId);
        if (known != null) {
            return known;
        }
        Map<String, Object> prop = propId == null ? null : props.get(propId);
        if (prop == null || !visiting.add(propId)) {
            Map<Integer, List<Integer>> none = new LinkedHashMap<>();
            categories.forEach(category -> none.put(category, List.of(0, Integer.MIN_VALUE, Integer.MAX_VALUE, FALSE)));
            return new Values(FALSE, none);
        }
        Values parent = values(isSite(prop) ? null : parentId(prop));
        Map<Integer, List<Integer>> result = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<Integer>> category : parent.categories().entrySet()) {
            Map<String, Object> row = own.getOrDefault(propId, Map.of()).getOrDefault(category.getKey(), Map.of());
            List<Integer> parentValues = category.getValue();
            int min = Math.max(parentValues.get(1), or(row.get("minvolume"), Integer.MIN_VALUE));
            int max = Math.min(parentValues.get(2), or(row.get("maxvolume"), Integer.MAX_VALUE));
            long volume = (long) parentValues.get(0) + or(row.get("volume"), 0);
            result.put(category.getKey(), List.of((int) Math.max(min, Math.min(max, volume)), min, max,
                    inherit(or(row.get("mute"), DEFAULT), parentValues.get(3))));
        }
        Values values = new Values(inherit(or(prop.get("mute"), DEFAULT), parent.mute()), result);
        visiting.remove(propId);
        computed.put(propId, values);
        return values;
    }

    private static boolean isSite(Map<String, Object> prop) {
        return Integer.valueOf(SITE).equals(Db.integer(prop.get("objecttype")));
    }

    private static Integer parentId(Map<String, Object> prop) {
        return Db.integer(prop.get(prop.get("zoneparent") != null ? "zoneparent" : "siteparent"));
    }

    private static int inherit(int own, int parent) {
        return own == DEFAULT ? parent : own;
    }

    private static int or(Object value, int fallback) {
        Integer number = Db.integer(value);
        return number == null ? fallback : number;
    }
}
