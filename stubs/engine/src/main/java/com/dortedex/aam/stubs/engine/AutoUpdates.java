// Part of the engine stand-in (see EngineStandIn): stands in for the updater, which answers the
// check that AutoUpdateServiceImpl (001_com) requests by setting auto_updates.status to
// NOT_CHECKED_YET and then waits for.
package com.dortedex.aam.stubs.engine;

/**
 * Every auto_updates row with status NOT_CHECKED_YET (0) gets ACTUAL (1): there is no update
 * source on this machine, so the installed version is the newest one the updater can know of.
 */
final class AutoUpdates implements EngineStandIn.Task {

    private static final int NOT_CHECKED_YET = 0;

    private static final int ACTUAL = 1;

    @Override
    public void runOnce(Db db) throws Exception {
        for (Integer id : db.change("auto_updates", Db.UPDATE, "update auto_updates a set status = ? where a.status = ?"
                + " returning a.id, row_to_json(a)::text as j", ACTUAL, NOT_CHECKED_YET)) {
            EngineStandIn.log("auto update check %d: up to date (no update source here)", id);
        }
        db.commit();
    }
}
