/*
 * Loads notifications for a user, leaving out those the user has already confirmed and those whose
 * type the user has unsubscribed from.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUserNotify;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamUserNotifyDaoImpl implements AamUserNotifyDao {
    private final DSConf dsConf;

    private final Relation<AamUserNotify> relation = new Relation<>(AamUserNotify.class).withAlias("aun");

    public AamUserNotifyDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<AamUserNotify> loadForUser(Integer userId) {
        // The userId tests sit in the join conditions, not the where clause, so other users' rows
        // never join and the IS NULL checks exclude only this user's confirmations and
        // unsubscribes.
        return relation.selectMany(dsConf, """
                LEFT JOIN aam_user_notify_confirm aunc on aun.id=aunc.notifyid AND aunc.userid=:userId \
                LEFT JOIN aam_user_notify_unsubscribe aunu on aun.type=aunu.type AND aunu.userid=:userId \
                WHERE aunc.id IS NULL AND aunu.id IS NULL""", Map.of("userId",userId));
    }
}
