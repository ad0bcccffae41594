/*
 * Declares one operation, deleting a scheduler by its boxed id.
 */
package com.dortedex.aam.admin.service.intermediate;

/**
 * Deletion of schedulers together with what only they use.
 */
public interface SchedulerIntermediateService {

    void deleteScheduler(Integer schedulerId);
}
