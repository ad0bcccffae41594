/*
 * Schema-only type with no fields whose OpenAPI definition is one of the four session subtypes.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(oneOf = {AudioSessionHTTP.class, AudioSessionRTP.class, AudioSessionSIP.class, AudioSessionWS.class})
public class AudioSession {
}
