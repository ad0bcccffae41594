package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import cz.nn.common.enums.NetEInterfaceAddrType;

import io.swagger.v3.oas.annotations.media.Schema;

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
	 * This is a primitive, so it reads false when absent from the JSON, unlike the nullable
	 * wrapper fields. Lombok names its getter isImplicit.
	 */
	@Schema(
			description = "Boolean value determining whether type is implicit"
			)
	private boolean implicit;
	
	@Schema(
			description = "Type of interface"
			)
	private NetEInterfaceAddrType type;
  
}
