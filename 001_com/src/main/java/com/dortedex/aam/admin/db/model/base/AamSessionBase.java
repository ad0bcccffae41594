package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Only a no-args constructor exists, so every Integer field starts null until set. The two flags
 * below are primitives instead: a new session starts with sched and share both false, and neither
 * can be null.
 */
@Setter
@Getter
@NoArgsConstructor
public class AamSessionBase {
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Id of client node(device) which is associated with started session
     */
    protected Integer nodeid;

    /**
     * Source identification. AamAudioSource, AamDevSource, string player, mailhook
     * number of aes67 etc.
     */
    protected Integer sourceid;

    /**
     * Property Id where is this source invoked
     */
    protected Integer propid;

    /**
     * NetspkEAamSessionOwnerType - who triggered source invocation, anonymous user,
     * device, sip, string 3rd party api
     */
    protected Integer ownertype;

    /**
     * id of user, device, sip trunk etc.
     */
    protected Integer ownerid;

    /**
     * NetspkEAamSessionStatus used in system event reporting
     */
    protected Integer status;

    /**
     * NetspkEAamSessionTargetType - Display, speaker, zone, floor
     */
    protected Integer resultType;

    /**
     * id of target object where output is transmitted.
     */
    protected Integer resultId;

    /**
     * Flag if source is scheduled => manage by scheduler
     */
    protected boolean sched;

    /**
     * Session is shared with other zones or floors
     */
    protected boolean share;
}
