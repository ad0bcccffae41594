/*
 * Contract for seeding test data: initialising the database, creating users, creating API users
 * and activating the API, creating a physical zone and devices with sinks and sources, and storing
 * a prop category. It also reads database interface instance ids.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamProp;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;

public interface TestInitDao {
    void init();

    void createAamUser(String login, String password, String name);

    void createApiUserAndActivateApi();

    void createPublicApiUserAndActivateApi();

    void createPhysicalZone();

    int getDbItfInstanceId();

    int getActiveDbItfInstanceId();

    /**
     * Takes the numeric status, category and rank values together with the source category enum
     * and the zone property to store for one user.
     */
    void prepareAndStorePropCat(int aamUserId, int status, int srcCatId, int prRank, int srcRank,
                                NetspkEAamSourceCategory sourceEntry, AamProp aamZoneProp);

    /**
     * Overloads that add the active flag and then a status; the shorter forms leave those values
     * to the implementation.
     */
    void createDevices(int count, int withSink, int withSource);
    void createDevices(int count, int withSink, int withSource, boolean active);
    void createDevices(
            int count,
            int withSink,
            int withSource,
            boolean active,
            NetspkEAamStatus status
    );
}
