/*
 * Catalog of RTP codecs, each constant binding an int code from 0 to 25 to four strings: an encode
 * name, a media type of AUDIO, VIDEO or IMAGE, a vm name and a descriptive rtpname. The
 * constructor sets all five once, and Lombok getters read them. Nothing else in the enum derives
 * or validates them.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SdpERtpCodec implements HasCode {

    PCMU(0, "PCMU", "AUDIO", "SdpGetDefaultRtpCodecVm", "u-Law"),
    PCMA(1, "PCMA", "AUDIO", "SdpGetDefaultRtpCodecVm", "A-Law"),
    G723(2, "G723", "AUDIO", "SdpGetDefaultRtpCodecVm", "G.723.1"),
    G726_16(3, "G726-16", "AUDIO", "SdpGetDefaultRtpCodecVm", "G.726 16kbps"),
    G726_24(4, "G726-24", "AUDIO", "SdpGetDefaultRtpCodecVm", "G.726 24kbps"),
    G726_32(5, "G726-32", "AUDIO", "SdpGetDefaultRtpCodecVm", "G.726 32kbps"),
    G726_40(6, "G726-40", "AUDIO", "SdpGetDefaultRtpCodecVm", "G.726 40kbps"),
    G728(7, "G728", "AUDIO", "SdpGetDefaultRtpCodecVm", "G.728"),
    /**
     * G729 and G729A share SdpGetG729RtpCodecVm, while most codecs use SdpGetDefaultRtpCodecVm. vm
     * is a plain string, so a misspelled name still compiles.
     */
    G729(8, "G729", "AUDIO", "SdpGetG729RtpCodecVm", "G.729"),
    GSM_FR(9, "GSM", "AUDIO", "SdpGetDefaultRtpCodecVm", "GSM-FR"),
    GSM_EFR(10, "GSM-EFR", "AUDIO", "SdpGetDefaultRtpCodecVm", "GSM-EFR"),
    /**
     * Encode strings are not uniformly uppercase: telephone-event, t38, iLBC and opus use lower or
     * mixed case. A case-sensitive lookup by encode must use them exactly as written.
     */
    TELEPHONE_EVENT(11, "telephone-event", "AUDIO", "SdpGetTelephoneEventRtpCodecVm", "DTMF"),
    JPEG(12, "JPEG", "VIDEO", "SdpGetDefaultRtpCodecVm", "JPEG"),
    H263(13, "H263", "VIDEO", "SdpGetDefaultRtpCodecVm", "H.263"),
    H264(14, "H264", "VIDEO", "SdpGetH264RtpCodecVm", "H.264"),
    T38(15, "t38", "IMAGE", "SdpGetDefaultRtpCodecVm", "Fax T.38"),
    ILBC(16, "iLBC", "AUDIO", "SdpGetDefaultRtpCodecVm", "iLBC"),
    /**
     * Codes are explicit, so this entry keeps 17 assigned. Removing it would not renumber L16
     * onward, but it would leave 17 without a constant.
     */
    DEPRECATED1(17, "XXXXXXXXXXXXXXXXXX", "AUDIO", "SdpGetDefaultRtpCodecVm", "Deprecated, do not use it"),
    L16(18, "L16", "AUDIO", "SdpGetDefaultRtpCodecVm", "Linear PCM 16 bit"),
    MPEG12(19, "MPA", "AUDIO", "SdpGetDefaultRtpCodecVm", "MPEG-I/II Audio"),
    G722(20, "G722", "AUDIO", "SdpGetDefaultRtpCodecVm", "G.722"),
    H263_1998(21, "H263-1998", "VIDEO", "SdpGetDefaultRtpCodecVm", "H.263 (1998)"),
    G729A(22, "G729A", "AUDIO", "SdpGetG729RtpCodecVm", "G.729 Annex A"),
    G7221(23, "G7221", "AUDIO", "SdpGetDefaultRtpCodecVm", "G.722.1"),
    H265(24, "H265", "VIDEO", "SdpGetH265RtpCodecVm", "H.265"),
    OPUS(25, "opus", "AUDIO", "SdpGetOpusRtpCodecVm", "Opus");


    @Getter
    private final int code;
    @Getter
    private final String encode;
    @Getter
    private final String type;
    @Getter
    private final String vm;
    @Getter
    private final String rtpname;

    private SdpERtpCodec(int code, String encode, String type, String vm, String rtpname){
        this.code = code;
        this.encode=encode;
        this.type=type;
        this.vm=vm;
        this.rtpname=rtpname;
    }

}
