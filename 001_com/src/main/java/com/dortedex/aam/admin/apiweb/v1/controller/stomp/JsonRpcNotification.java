/*
 * Generic envelope for a JSON-RPC notification whose params may be any bean, for example a
 * VolumesNotificationEvent. jsonrpc starts as 2.0 on every new instance, so a sender only has to
 * set method and params.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * A JSON-RPC 2.0 notification as sent to websocket clients: {"jsonrpc": "2.0", "method":
 * "update", "params": ...}. A notification has no id, the client does not answer it.
 *
 * @param <T> type of the params
 */
@Getter
@Setter
@Schema(description = "JSON-RPC 2.0 notification")
public class JsonRpcNotification<T> {

    @Schema(description = "JSON-RPC version", example = "2.0")
    private String jsonrpc = "2.0";

    @Schema(description = "Name of the notification", example = "update")
    private String method;

    @Schema(description = "Content of the notification")
    private T params;
}
