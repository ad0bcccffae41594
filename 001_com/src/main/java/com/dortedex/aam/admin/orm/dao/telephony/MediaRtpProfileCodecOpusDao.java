/*
 * Declares storage operations for MediaRtpProfileCodecOpus records: saving one and listing every
 * stored record.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpProfileCodecOpus;

import java.util.List;

public interface MediaRtpProfileCodecOpusDao {

    void save(MediaRtpProfileCodecOpus mediaRtpProfileCodecOpus);

    List<MediaRtpProfileCodecOpus> getAll();
}
