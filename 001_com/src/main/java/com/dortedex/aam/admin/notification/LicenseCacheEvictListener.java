/*
 * On changes to lic_axis_licence_states, process calls evict on the licence-state DAO and then
 * getCurrent, in that order. No notification is sent.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.notification.base.BaseListener;
import com.dortedex.aam.admin.orm.dao.LicAxisLicenceStatesDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Slf4j
@Component
@ConditionalOnProperty(prefix = "LicenseCacheEvictListener", value = "allowed", matchIfMissing = true)
public class LicenseCacheEvictListener extends BaseListener {
    private static final List<String> TABLES = List.of("lic_axis_licence_states");
    private final LicAxisLicenceStatesDao licAxisLicenceStatesDao;
    
    @Override
    public void process() {
        // evict runs first, so the getCurrent call that follows works against the cleared DAO
        // state.
        licAxisLicenceStatesDao.evict();
        licAxisLicenceStatesDao.getCurrent();
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }
}
