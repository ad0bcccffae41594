/*
 * Carries the read-only status snapshot that ServerInfoService assembles for the operational API:
 * site and node identity, version, supported API versions, network endpoints, JVM locale and zone,
 * and licence state. Lombok generates the accessors, Jackson serializes the fields, and the
 * Swagger annotations only describe the schema.
 */
package com.dortedex.aam.admin.operationalapi.serverinfo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "Server info object")
@Getter
@Setter
public class ServerInfo {

	@Schema(description = "Name of the site as defined by user", example = "My site")
	String siteName;

	@Schema(description = "Name of the server machine node", example = "node1.example")
	String serverName;

	@Schema(description = "Version of the Aam PRO", example = "4.7.17")
	String serverVersion;

	@ArraySchema(schema = @Schema(description = "Supported versions of the Aam PRO operational API", example = "1.0"))
	List<String> apiVersions;

	/**
	 * Filled with IPv4 addresses only, minus those starting with 127.0 or 0, with addresses
	 * assigned to the node placed first; null when no node is active.
	 */
	@Schema(description = "IP addresses of network interfaces (for web, streaming and paging) of the active Aam PRO server node", example = "[\"0.0.0.0\", \"10.0.21.123\", \"10.0.21.124\"]")
	List<String> serverIps;

	@Schema(description = "HTTPS port of the web interface of the active Aam PRO server node", example = "443")
	Integer serverPort;

	@Schema(description = "Locale of the server", example = "en_US")
	String locale;

	@Schema(description = "Time Zone of the server", example = "T+04:00")
	String timeZone;

	/**
	 * True for every licence status except NON_LICENSED, so a trial also reports true here.
	 */
	@Schema(description = "true, if license is valid", example = "true")
	Boolean licensingStatus;

	/**
	 * Written and read as a local date-time string with no zone, at seconds precision, following
	 * the given pattern.
	 */
	@Schema(description = "What date the licence is valid to.")
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	LocalDateTime licenseUntil;

	@Schema(description = "true, if license is in trial period", example = "true")
	Boolean trialActive;
}
