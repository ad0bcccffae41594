/*
 * Lists licensing serial rows through one Relation aliased ls over the shared DSConf, with no
 * filter and no write operation.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicSerial;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LicSerialDaoImpl implements LicSerialDao {

    private final DSConf dsConf;

    /**
     * The alias ls is what the order by clause in getAll refers to.
     */
    private final Relation<LicSerial> relation = new Relation<>(LicSerial.class).withAlias("ls");

    public LicSerialDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<LicSerial> getAll() {
        // Ordered by id, so "the first serial" is always the same row.
        return relation.selectMany(dsConf, "order by ls.id");
    }
}
