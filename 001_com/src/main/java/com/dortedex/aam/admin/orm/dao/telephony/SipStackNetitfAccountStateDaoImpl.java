/*
 * Reads one state column of a SIP account's state row, keyed by the account's id, with raw SQL.
 * Both queries alias their column as state, so one helper can read whichever column was selected.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.RsCommand;

import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class SipStackNetitfAccountStateDaoImpl implements SipStackNetitfAccountStateDao {

    private final DSConf dsConf;

    public SipStackNetitfAccountStateDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public String getAccountRegStateByAccountId(Integer accountId) {
        return readColumn("select regstate as state from sip_stack_netitf_account_state where id = :id", accountId);
    }

    @Override
    public String getAccountKeepaliveStatusByAccountId(Integer accountId) {
        return readColumn("select keepalivestatus as state from sip_stack_netitf_account_state where id = :id", accountId);
    }

    /**
     * No row (the engine has not reported the account yet) reads as null.
     */
    private String readColumn(String sql, Integer accountId) {
        // A null state value is skipped just like a missing row, and a non-null value of any type
        // is turned into text, so a number 200 comes back as "200".
        return RsCommand.selectMultipleVectors(dsConf, sql, Map.of("id", accountId)).stream()
                .map(row -> row.get("state"))
                .filter(Objects::nonNull)
                .map(Object::toString)
                .findFirst().orElse(null);
    }
}
