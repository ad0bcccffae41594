/*
 * Declares paired getters and setters for a SIP server's media settings, each keyed by the server
 * id: the RTP port settings, the general media settings and the audio codec selection.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpCodecsJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpPortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.MediaJson;

/**
 * Media (RTP) settings of a SIP server.
 */
public interface SipMediaService {

    MediaRtpPortJson getMediaRtp(int serverId);

    void setMediaRtp(int serverId, MediaRtpPortJson mediaRtpPortJson);

    MediaJson getMedia(int serverId);

    void setMedia(int serverId, MediaJson mediaJson);

    MediaRtpCodecsJson getAudioCodecs(int serverId);

    void setAudioCodecs(int serverId, MediaRtpCodecsJson audioCodecs);
}
