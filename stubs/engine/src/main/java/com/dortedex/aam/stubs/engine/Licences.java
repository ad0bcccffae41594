// Part of the engine stand-in (see EngineStandIn): stands in for the licence check of uploaded
// licence files, which LicenseServiceImpl (001_com) stores as lic_sources_installed in state
// INSTALLED and GlobalSettingsController waits on. This stand-in grants no licence, ever.
package com.dortedex.aam.stubs.engine;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Refuses every installed licence source (state INSTALLED (0) or none): state CORRUPTED (4) when its
 * file (lic_source_file) is neither well-formed XML nor JSON (nor JSON followed by a signature
 * line), else INVALID (2), as there is no licence server here that could vouch for it. A source
 * whose file has not been written after two seconds counts as corrupted.
 */
final class Licences implements EngineStandIn.Task {

    private static final int INSTALLED = 0;

    private static final int INVALID = 2;

    private static final int CORRUPTED = 4;

    private static final long FILE_WAIT_MILLIS = 2_000;

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * When each source without a file was first seen: the server writes the file after the source.
     */
    private final Map<Integer, Long> waitingForFile = new HashMap<>();

    @Override
    public void runOnce(Db db) throws Exception {
        for (Map<String, Object> source : db.rows("select i.id, f.data from lic_sources_installed i"
                + " left join lateral (select data from lic_source_file f where f.sourceid = i.id order by f.id desc limit 1) f on true"
                + " where coalesce(i.state, ?) = ? order by i.id", INSTALLED, INSTALLED)) {
            int id = ((Number) source.get("id")).intValue();
            byte[] data = (byte[]) source.get("data");
            if (data == null && System.currentTimeMillis() - waitingForFile.computeIfAbsent(id, k -> System.currentTimeMillis()) < FILE_WAIT_MILLIS) {
                continue;
            }
            waitingForFile.remove(id);
            int state = data != null && readable(new String(data, StandardCharsets.UTF_8).trim()) ? INVALID : CORRUPTED;
            db.change("lic_sources_installed", Db.UPDATE, "update lic_sources_installed i set state = ? where i.id = ?"
                    + " returning i.id, row_to_json(i)::text as j", state, id);
            db.commit();
            EngineStandIn.log("licence source %d refused: state %d", id, state);
        }
    }

    private static boolean readable(String text) {
        if (text.startsWith("<")) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        int lastLine = text.lastIndexOf('\n');
        return json(text) || (lastLine > 0 && json(text.substring(0, lastLine)));
    }

    private static boolean json(String text) {
        try {
            return JSON.readTree(text).isObject();
        } catch (Exception e) {
            return false;
        }
    }
}
