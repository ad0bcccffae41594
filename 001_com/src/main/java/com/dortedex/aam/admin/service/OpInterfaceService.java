package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.OpInterfaceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.OpInterfaceWrapJson;
import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.PlayFileJson;
import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.ShortcutJson;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionStatus;

import java.util.List;

/**
 * Operations for web sources, playback of server files and shortcuts. Web sources and shortcuts
 * are addressed by their int id. playServerFile returns an operational audio session id, and that
 * id is what stopPlayServerFile and statusPlayServerFile take to stop a playback or report its
 * status. playShortcutFile takes a shortcut id, not a session id.
 */
public interface OpInterfaceService {

    /**
     * Web source create
     *
     * @param webSource OpInterfaceJson to create
     * @return OpInterfaceJson created
     */
    OpInterfaceJson createWebSource(OpInterfaceJson webSource);

    /**
     * Web source get
     *
     * @param id web source id to get
     * @return OpInterfaceJson of the web source
     */
    OpInterfaceJson getWebSource(int id);

    /**
     * Web sources list
     *
     * @return OpInterfaceWrapJson
     */
    OpInterfaceWrapJson listWebSources();

    /**
     * Web source delete
     *
     * @param id web source id to delete
     */
    void deleteWebSource(int id);

    /**
     * Play server file
     *
     * @param playFile PlayFileJson to play
     * @return operational session id
     */
    Integer playServerFile(PlayFileJson playFile);

    /**
     * Stop playing server file
     *
     * @param audioSessionId - operational session id to stop
     */
    void stopPlayServerFile(Integer tmpZoneId);

    /**
     * Play status server file
     *
     * @param audioSessionId - operational session id
     */
    AudioSessionStatus statusPlayServerFile(Integer tmpZoneId);

    /**
     * Shortcut create
     *
     * @param shortcut ShortcutJson to create
     * @return ShortcutJson created
     */
    ShortcutJson createShortcut(ShortcutJson shortcut);

    /**
     * Shortcut get
     *
     * @param id Shortcut id to get
     */
    ShortcutJson getShortcut(int id);

    /**
     * Shortcuts list
     *
     * @return list of ShortcutJson
     */
    List<ShortcutJson> listShortcuts();

    /**
     * Shortcut update
     *
     * @param id Shortcut id to update
     * @param shortcut ShortcutJson to update
     * @return ShortcutJson updated
     */
    ShortcutJson updateShortcut(int id, ShortcutJson shortcut);

    /**
     * Shortcut delete
     *
     * @param id Shortcut id to delete
     */
    void deleteShortcut(int id);

    /**
     * Play shortcut file
     *
     * @param id Shortcut id to play
     */
    void playShortcutFile(Integer id);
}
