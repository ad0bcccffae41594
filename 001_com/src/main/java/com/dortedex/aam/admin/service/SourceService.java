/*
 * Declares the operations on audio sources: paged and filtered listing, single-source create,
 * read, update, delete and merge-patch, RTP payload types, gain, playlist items, media hardware
 * links, zone assignment and priority within zones, plus listing of audio profiles and numbers.
 * Most methods take the source id as Integer, while the zone and priority methods and mergeSource
 * take an int. RTP payload types and playlist items are addressed by their source id plus their
 * own id.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AamAudioProfileJson;
import com.dortedex.aam.admin.api.json.GainJson;
import com.dortedex.aam.admin.api.json.PlaylistItemBitJson;
import com.dortedex.aam.admin.api.json.PlaylistItemJson;
import com.dortedex.aam.admin.api.json.PlaylistItemPackJson;
import com.dortedex.aam.admin.api.json.RtpPayloadTypeJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.SourceZoneJson;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.List;

import javax.json.JsonMergePatch;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.util.MultiValueMap;

public interface SourceService {
    /**
     * Takes a fixed set of filter arguments, whereas getSourcesFiltered takes an arbitrary
     * multi-value map of request values. includeTemporary is a primitive and so is always
     * supplied, while the boxed filters may be passed as null.
     */
    Page<SourceJson> getSources(Pageable pageable, String query, List<NetspkEAamSourceType> sourceType, NetspkEAamSourceCategory category, Integer zoneId,
                                Integer deviceZoneId, List<String> deviceTypes, Boolean isBridge, boolean includeTemporary);

    SourceJson getSource(Integer sourceId);

    void deleteSource(Integer sourceId);

    void updateSource(Integer sourceId, SourceJson json);

    SourceJson createSource(SourceJson json);

    void updateSourceRtpPayload(Integer sourceId, Integer id, RtpPayloadTypeJson json);

    void deleteSourcePType(Integer sourceId, Integer typeId);

    RtpPayloadTypeJson createSourcePType(Integer sourceId, RtpPayloadTypeJson sourceRtpPayloadDto);

    RtpPayloadTypeJson getSourcePType(Integer sourceId, Integer id);

    List<RtpPayloadTypeJson> getSourcePTypes(Integer sourceId);

    GainJson getGain(Integer sourceId);

    void setGain(Integer sourceId, GainJson gain);

    /**
     * Delete the playlist item with given ID. The item must belong to given source.
     */
    void deletePlaylistItem(Integer sourceId, Integer itemId);

    PlaylistItemJson getPlaylistItem(Integer sourceId, Integer itemId);

    PlaylistItemBitJson addPlaylistItem(Integer sourceId, PlaylistItemBitJson playlistDto);

    PlaylistItemPackJson addPlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPackJson);

    void addMediaHw(Integer sourceId, Integer mediaHwId);

    void removeMediaHw(Integer sourceId, Integer mediaHwId);

    List<AamAudioProfileJson> getAudioProfiles(Boolean nonPcm);

    /**
     * Set the order of the playlist items given in the pack, in order of their appearance in the pack.
     */
    void orderPlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPack);

    void deletePlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPack);

    /**
     * Clear all network entries of given source.
     */
    void cleanNetSourceEntries(Integer sourceId);

    /**
     * Unlike the other listing methods, this one is not paged and takes no source id.
     */
    List<ZoneSourceGlobJson> getSourcesWithPriority(NetspkEAamSourceCategory sourceCategory, List<NetspkEAamZoneType> zoneTypes);

    /**
     * Change priority of source within assigned zone and given group.
     */
    void changeSourcePriority(int srcId, SourcePriorityGroup priorityGroup, Integer precedingId);

    Page<SourceJson> getSourcesFiltered(MultiValueMap<String, String> values, Pageable pageRequest);

    void assignToZone(int sourceId, SourceZoneJson zone);

    /**
     * Takes a javax.json JsonMergePatch, the standard format in which members absent from the
     * patch are left unchanged and members given as null are removed.
     */
    void mergeSource(int sourceId, JsonMergePatch patch);

    SourceZoneJson getSourceZones(int aamSourceId);

    List<String> getNumbers();
}
