/*
 * Describes one network interface address type by id, name, implicit flag and enum kind,
 * optionally with the addresses assigned to it.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.dortedex.aam.admin.service.telephony.NetInterfaceFlatJson;
import com.fasterxml.jackson.annotation.JsonInclude;

import cz.nn.common.enums.NetEInterfaceAddrType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NetInterfaceAddrTypeJson {

	@Schema(
			description = "ID of network interface type"
			)
	private Integer id;
	
	@Schema(
			description = "Name of the network interface type"
			)
	private String name;

	/**
	 * Primitive, so it is false unless set and is never null.
	 */
	@Schema(
			description = "Boolean value determining whether type is implicit"
			)
	private boolean implicit;
	
	@Schema(
			description = "Type of interface"
			)
	private NetEInterfaceAddrType type;
  
	/**
	 * Set only where a type is read with the addresses assigned to it, and left out of the JSON
	 * while null.
	 */
	@Schema(
			description = "Addresses assigned to the type"
			)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<NetInterfaceFlatJson> assignments;

	/**
	 * Leaves assignments null, so an object built this way has no assignments key in its JSON; the
	 * Lombok all-args constructor takes the list as well.
	 */
	public NetInterfaceAddrTypeJson(Integer id, String name, boolean implicit, NetEInterfaceAddrType type) {
		this.id = id;
		this.name = name;
		this.implicit = implicit;
		this.type = type;
	}
}
