/*
 * Contract for session queues: it fetches the default queue and saves a queue, with no lookup by
 * id and no listing.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSessionQueue;

/**
 * Session queues that queueable schedulers wait in.
 */
public interface AamSessionQueueDao {
    /**
     * The queue with the lowest id, the one created with the site. Throws NoRecordException when
     * there is no queue.
     */
    AamSessionQueue getDefaultQueue();

    void save(AamSessionQueue aamSessionQueue);
}
