package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;

/**
 * Digest authentication realms.
 */
public interface SecDigestRealmsDao {

    /**
     * Null when no realm has this name.
     */
    SecDigestRealms getByName(String realm);
}
