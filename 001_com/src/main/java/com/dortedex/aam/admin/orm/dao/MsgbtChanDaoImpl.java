/*
 * Reads and writes msgbt_chan rows through one Relation that also joins the related MsgbtLlTcpsrv
 * record. getMsgbtChan loads the channels linked to msgbt_nspk_app rows of the SPEAKER config
 * type, requires exactly two of them and returns the one with the lower id. saveMsgbtChan calls
 * getMsgbtChan first and saves only a channel whose id matches that row. saveMsgbtChanUnchecked
 * saves without that check.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MsgbtChan;
import com.dortedex.aam.admin.db.model.sub.MsgbtLlTcpsrv;

import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NspkSrvEMsgbChanType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Join;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToOne;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class MsgbtChanDaoImpl implements MsgbtChanDao {

    @Autowired
    private DSConf dsConf;

    /**
     * Shared by every method. The alias "ch" is what the join and order clauses in getMsgbtChan
     * refer to, so renaming it breaks that query.
     */
    private Relation<MsgbtChan> relation = new Relation<>(MsgbtChan.class).withAlias("ch")
            .withJoins(new Join[]{new ToOne(MsgbtLlTcpsrv.class)});

    @Override
    public MsgbtChan getMsgbtChan() {
        List<MsgbtChan> msgbtChans = relation.loadMany(dsConf, new SimpleQuery(
                "join msgbt_nspk_app a on ch.id=a.id where a.cfg_type=:cfgType order by ch.id",
                Map.of("cfgType", NspkSrvEMsgbChanType.SPEAKER.getCode())
        ));

        // Any count other than two, zero included, aborts with a 500-status error that carries the
        // actual count. With two rows, ordering by ch.id makes index 0 the smaller id.
        if (msgbtChans.size() != 2) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.TWO_RECORDS_MSGBT,
                            HttpStatus.INTERNAL_SERVER_ERROR.value(), msgbtChans.size())
            );
        }

        return msgbtChans.get(0);
    }

    @Override
    public List<MsgbtChan> getMsgbtChans() {
        // Selects by the fixed name Speakers, ordered by id, with no count check, so the list may
        // be empty.
        return relation.loadMany(dsConf, new SimpleQuery(
                        "where name=:name order by id",
                        Map.of("name", "Speakers")
                )
        );
    }

    @Override
    public void saveMsgbtChan(MsgbtChan msgbtChan) {
        MsgbtChan msgbtChan2 = getMsgbtChan();
        // Runs only after getMsgbtChan has passed its two-row check, and compares ids with equals,
        // so the argument must carry an id.
        if (!msgbtChan.getId().equals(msgbtChan2.getId())) {
            throw new IllegalArgumentException("Not right instance of msgbt_chan passed");
        }

        relation.save(dsConf, msgbtChan);
    }

    @Override
    public void saveMsgbtChanUnchecked(MsgbtChan msgbtChan) {
        relation.save(dsConf, msgbtChan);
    }

}
