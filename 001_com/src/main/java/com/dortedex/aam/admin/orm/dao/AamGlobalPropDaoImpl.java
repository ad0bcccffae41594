/*
 * Loads the single global property record, keeps it in an instance field after the first
 * successful read, and saves changes through the same relation. The cache is cleared only by
 * invalidateCache, so a caller that saves new values must invalidate to see them on the next get.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamGlobalProp;

import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class AamGlobalPropDaoImpl implements AamGlobalPropDao {

    @Autowired
    private DSConf dsConf;

    /**
     * Cached record; null means it is not loaded yet or was invalidated.
     */
    private AamGlobalProp aamGlobalProp;
    private Relation<AamGlobalProp> relation = new Relation<>(AamGlobalProp.class);

    @Override
    public AamGlobalProp getAamGlobalProp() {
        if (this.aamGlobalProp != null) {
            return this.aamGlobalProp;
        }

        List<AamGlobalProp> aamGlobalProps = relation.loadManyAll(dsConf);
        // Exactly one row must exist. Zero rows or two or more rows raise an error carrying the
        // actual count, and nothing is cached in that case.
        if (aamGlobalProps.size() != 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    ServerExceptionCodes.ONE_RECORD_AAM_GLOBAL_PROP,
                    HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    aamGlobalProps.size()
            ));
        }

        this.aamGlobalProp = aamGlobalProps.get(0);
        return this.aamGlobalProp;
    }

    @Override
    public void saveAamGlobalProp(AamGlobalProp aamGlobalProp) {
        // Does not update or clear the cached record, so getAamGlobalProp keeps returning the
        // earlier object until invalidateCache runs.
        this.relation.save(dsConf, aamGlobalProp);
    }

    @Override
    public void invalidateCache() {
        this.aamGlobalProp = null;
    }
}
