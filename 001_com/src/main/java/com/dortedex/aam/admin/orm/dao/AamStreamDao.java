/*
 * Declares lookup of one stream by its stream id and stream type.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamStream;

import java.util.Optional;

public interface AamStreamDao {
    Optional<AamStream> getByStreamidAndStreamtype(int streamid, int streamtype);
}
