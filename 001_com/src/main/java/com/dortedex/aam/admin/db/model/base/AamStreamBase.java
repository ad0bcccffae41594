/*
 * Holds one stream row as a plain bean: keys that link it to a node, source and property, its
 * network address and port, audio settings, and the ssrc, roc, cryptosuite and masterkey values;
 * Lombok generates the getters, setters and a toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(exclude = "masterkey")
public class AamStreamBase {
    @Id(type = IdType.IDENTITY)
    private Integer id;

    private Integer nodeid;
    private Integer sourceid;
    private Integer propid;
    private Integer streamtype;
    private Integer streamid;
    private Integer status;
    private Integer resultType;
    private Integer resultId;
    private String ipaddr;
    private Integer port;
    private Integer audiopropCodec;
    private Integer audiopropBitrate;
    private Integer audiopropSamplerate;
    private Integer audiopropSampleformat;
    private Integer audiopropChannellayout;
    private Integer handle;
    private Integer ssrc;
    private Integer roc;
    private Integer cryptosuite;
    private byte[] masterkey;
}
