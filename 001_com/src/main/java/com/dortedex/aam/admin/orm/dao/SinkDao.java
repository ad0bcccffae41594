/*
 * Contract for loading and saving sinks and converting between gain and volume values.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSink;

public interface SinkDao {
    AamDevSink getSink(Integer sinkId);

    void save(AamDevSink sink);

    int gainToVolume(int gain);

    int volumeToGain(int volume);
}
