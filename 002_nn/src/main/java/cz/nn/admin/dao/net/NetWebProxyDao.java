/*
 * Declares reading and saving the single web server settings row.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.NetWebProxy;

/**
 * Settings of the web server, a single row.
 */
public interface NetWebProxyDao {

    /**
     * The row with the lowest id; throws NoSuchElementException when there is none.
     */
    NetWebProxy getOne();

    /**
     * Writes the given settings row back.
     */
    void update(NetWebProxy netWebProxy);
}
