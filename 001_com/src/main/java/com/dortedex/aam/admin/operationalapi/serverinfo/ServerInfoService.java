/*
 * Builds a fresh ServerInfo on each call by reading the site, the active node instance, its
 * network addresses, the web proxy TLS port, the JVM locale and zone, and the current licence
 * state. getServerInfo first stores the active node in a field, and getAddrsForNode reads that
 * field as well as its parameter, so the node lookup has to happen before addresses are collected.
 * Values that depend on the node become null when no node is active.
 */
package com.dortedex.aam.admin.operationalapi.serverinfo;

import com.dortedex.aam.admin.db.model.sub.DbItfActiveInstances;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.orm.dao.LicAxisLicenceStatesDao;
import com.dortedex.aam.admin.service.LicenseService;
import com.dortedex.aam.admin.service.VersionService;
import com.dortedex.aam.admin.settings.license.LicenseStatusJson;
import com.dortedex.aam.admin.util.LicenseUtil;

import cz.nn.admin.dao.dbitf.DbItfInstancesDao;
import cz.nn.admin.dao.net.NetInterfaceAddrAssignDao;
import cz.nn.admin.dao.net.NetInterfaceAddrDao;
import cz.nn.admin.dao.net.NetWebProxyDao;
import cz.nn.admin.model.base.NetInterfaceAddrAssignBase;
import cz.nn.admin.model.base.NetInterfaceAddrBase;
import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.admin.model.sub.NetInterfaceAddr;
import cz.nn.netspeaker.common.gen.enums.LicEAxisStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ServerInfoService {

	private final AamSiteDao aamSiteDao;
	private final VersionService versionService;
	private final DbItfInstancesDao dbItfInstancesDao;
	private final DbItfActiveInstancesDao dbItfActiveInstancesDao;
	private final NetInterfaceAddrDao netInterfaceAddrDao;
	private final NetWebProxyDao netWebProxyDao;
	private final LicAxisLicenceStatesDao licAxisLicenceStatesDao;
	private final NetInterfaceAddrAssignDao netInterfaceAddrAssignDao;

	// Refreshed via getActiveNode() at the start of every getServerInfo() call
	private DbItfInstances activeNode;

	private final LicenseService licenseService;

	public ServerInfo getServerInfo() {
		activeNode = getActiveNode(); // must be first code to run here so activeNode is freshly fetched!
		var serverInfo = new ServerInfo();

		serverInfo.setSiteName(aamSiteDao.getPrivateLeaderSite().getName());
		serverInfo.setServerName(activeNode == null ? null : activeNode.getName());
		serverInfo.setServerVersion(versionService.readAppVersion());
		// Fixed list matching the two path versions that TargetsController maps, /api/v1.0 and
		// /api/v1.1.
		serverInfo.setApiVersions(List.of("1.0", "1.1"));
		serverInfo.setServerIps(activeNode == null ? null : getAddrsForNode(activeNode).stream()
				.map(NetInterfaceAddrBase::getIpaddr)
				.toList());
		serverInfo.setServerPort(netWebProxyDao.getOne().getTlsport());
		serverInfo.setLocale(Locale.getDefault().toString());
		// getDisplayName gives the long, non-daylight name of the default zone in the default
		// locale, not a zone ID.
		serverInfo.setTimeZone(TimeZone.getDefault().getDisplayName());

		LicenseStatusJson licAxisState = LicenseUtil.transformToJson(licAxisLicenceStatesDao.getCurrent());

		// Licensed means anything other than NON_LICENSED; a TRIAL status sets both
		// licensingStatus and trialActive to true.
		serverInfo.setLicensingStatus(!LicEAxisStatus.NON_LICENSED.equals(licAxisState.getStatus()));
		serverInfo.setLicenseUntil(licAxisState.getExpiry());
		serverInfo.setTrialActive(LicEAxisStatus.TRIAL.equals(licAxisState.getStatus()));

		return serverInfo;
	}

	/**
	 * Resolves the active instance record to its full node row by id; returns null when no
	 * instance is marked active.
	 */
	private DbItfInstances getActiveNode() {
        Optional<DbItfActiveInstances> activeInstancesOptional = dbItfActiveInstancesDao.getActiveInstance();
        if (activeInstancesOptional.isPresent()) {
            DbItfActiveInstances activeInstances = activeInstancesOptional.get();
            return dbItfInstancesDao.getById(activeInstances.getId());
        }

		return null;
	}

	private List<NetInterfaceAddr> getAddrsForNode(DbItfInstances dbItfInstances) {
		// Copied into an ArrayList because Stream.toList is unmodifiable and the loop below
		// removes and reinserts entries. The filter keeps IPv4 only and drops any address string
		// starting with 127.0 or with 0.
		List<NetInterfaceAddr> addrs = new ArrayList<>(netInterfaceAddrDao.getNetInterfaces(dbItfInstances.getId().intValue()).stream()
				.filter(addr -> addr.getIpversion() == 4 && !addr.getIpaddr().startsWith("127.0") && !addr.getIpaddr().startsWith("0"))
				.toList());

		// Ids of the addresses assigned on the node, read through the activeNode field, which
		// equals the parameter as long as only getServerInfo calls this method.
		Set<Integer> interfaceIdsInUsed = netInterfaceAddrAssignDao
				.getAssignedInterfaces(activeNode.getId())
				.stream()
				.map(NetInterfaceAddrAssignBase::getAddrid)
				.collect(Collectors.toSet());

		List<NetInterfaceAddr> interfacesOnTop = new ArrayList<>();
		Iterator<NetInterfaceAddr> iterator = addrs.iterator();

		while (iterator.hasNext()) {
			NetInterfaceAddr addr = iterator.next();
			if (interfaceIdsInUsed.contains(addr.getId())) {
				interfacesOnTop.add(addr);
				iterator.remove(); // This is safe within the iterator
			}
		}

		// Each addFirst goes ahead of the previous one, so assigned addresses end up first in
		// reverse order: [A,B,C] with A and C assigned leaves [B] and [A,C], then gives [A,B],
		// then [C,A,B].
		for (NetInterfaceAddr addr : interfacesOnTop) {
			addrs.addFirst(addr); // Insert elements at the beginning
		}

		return addrs;
	}
}
