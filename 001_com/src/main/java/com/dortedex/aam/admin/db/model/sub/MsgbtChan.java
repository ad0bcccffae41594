/*
 * Holds a channel's name and enable flag, and reaches its TCP server through the shared id rather
 * than through a separate foreign key column.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of msgbt_chan: a message bus channel (e.g. the one speakers connect to); its transport and
 * application rows share its id.
 */
@Getter
@Setter
@ToString
public class MsgbtChan {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String name;

    /**
     * A Boolean wrapper, so null is possible besides true and false.
     */
    protected Boolean cfgEnable;

    /**
     * The channel's TCP server (msgbt_ll_tcpsrv with the same id).
     */
    @Assoc(fkThere = "id")
    private MsgbtLlTcpsrv msgbtLlTcpsrv;
}
