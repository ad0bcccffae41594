package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/*
 * It represents base class for tablename AamDevSource
 */
@Getter
@Setter
@ToString
public class AamDevSourceBase {
    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected UUID uuid;
    /**
     * \Identifier of owner
     */
    protected Integer devid;
    /**
     * \Enable or disable
     */
    protected Boolean enable;
    /**
     * \Volume of this source
     */
    protected Integer volume;
    /**
     * \Name of source
     */
    protected String name;
    /**
     * \Configuration id of source profile
     */
    protected Integer propid;
    /**
     * \Type of this audio source
     */
    protected Integer type;
    /**
     * \Audio profile id - none, aes48, aesmix, g7110 etc
     */
    protected Integer audioprofileid;
    /**
     * \Category id - microphone, line, text
     */
    protected Integer categoryid;
    /**
     * \Id of selected endpoint
     */
    protected Integer endpointid;
    /**
     * \Monitor port
     */
    protected Integer monitorid;
    /**
     * \Latency for this source
     */
    protected Integer latency;
    /**
     * \If this is shared when AcousticEchoCancellation
     */
    protected Boolean share;

    /*
     *  Texted audio
     */

    /**
     * \enable of notify
     */
    protected Integer textenable;
    /**
     * \Notification handler (i.e.: user, handler$11 ... notification receiver or listener)
     */
    protected Long textprofileid;
    /**
     * \Notification id
     */
    protected Long textsourceid;
}
