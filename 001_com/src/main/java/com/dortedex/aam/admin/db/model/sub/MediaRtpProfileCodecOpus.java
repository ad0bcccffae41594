/*
 * Concrete Opus RTP codec profile model, with all state inherited from its base.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.MediaRtpProfileCodecOpusBase;

public class MediaRtpProfileCodecOpus extends MediaRtpProfileCodecOpusBase {
}
