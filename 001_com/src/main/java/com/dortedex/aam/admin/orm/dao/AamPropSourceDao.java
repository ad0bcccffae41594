/*
 * Declares the data access operations for prop sources: lookups by id, zone, device source,
 * property and owning object, deletes, zone updates, and priority queries within a source category
 * and priority group. It also defines two Lombok row types that carry flat query results, one for
 * zone-to-source listings and one for a source's zone priorities.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

import org.springframework.data.domain.Pageable;

public interface AamPropSourceDao {

	Optional<AamPropSource> findById(int id);

	boolean existsByIdInZone(int id, int zoneId);

	List<AamPropSource> findByDevSourceAndProp(int devSourceId, int propId);

	List<AamPropSource> findByDevSource(int devSourceId);

	/**
	 * The query string filters and the Pageable limits the rows; countByObjectIdAndObjectType
	 * takes the same owner and query arguments without paging.
	 */
	List<AamPropSource> findByObjectIdAndObjectType(int objectId, int objectType, String query, Pageable pageable);

	List<AamPropSource> findByPropId(int propId);

	int countByObjectIdAndObjectType(int ownerId, int ownerType, String query);

	void delete(int id);
	/**
	 * Overload that also takes the zone id, next to the id-only delete above.
	 */
	void delete(int id, int zoneId);

	void update(int zoneId, ZoneSourceJson zones);

	AamPropSource loadPropSource(int id);

	Optional<AamPropSource> loadPropSourceByPropId(int propId, int devSourceId);

	int createOrUpdateAamPropSource(AamPropSource aamPropSource);

	Integer findHighestPriorityByCategoryAndPriorityGroup(NetspkEAamSourceCategory sourceCategory, SourcePriorityGroup priorityGroup);

	Integer findLowestPriorityByCategoryAndPriorityGroup(NetspkEAamSourceCategory sourceCategory, SourcePriorityGroup priorityGroup);

	/**
	 * Takes one shift amount applied across a single priority group, with no source category
	 * argument.
	 */
	void renumberPriorities(int priorityShift, SourcePriorityGroup priorityGroup);

	void saveAamPropSource(AamPropSource aamPropSource);

	List<ZoneSourceGlobRaw> findZoneSourcesGlobal(int categoryCode);

	List<ZoneSourceGlobRaw> findZoneAndDevSinkSourcesGlobal(int categoryCode, List<NetspkEAamZoneType> requiredZoneTypes);

	Optional<AamPropSource> findByZoneAndSource(int zoneId, int devSourceId);

	List<AamPropSource> findByZone(int zoneId);

	List<SourceZonePriorityRaw> findSourceZones(int sourceId);

	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	@With
	@Builder
	class ZoneSourceGlobRaw {
		int id;
		/**
		 * sourceId and precedingId are boxed, so unlike the int fields they can hold null.
		 */
		Integer sourceId;
		String sourceName;
		int zoneId;
		String zoneName;
		int zoneType;
		int priority;
		Integer precedingId;
		/**
		 * These counts are long, while the identifiers and priority are int.
		 */
		long schedsCount;
		long ctrlsCount;
	}

	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	@With
	@Builder
	class SourceZonePriorityRaw {
		int zoneId;
		int priority;
	}
}
