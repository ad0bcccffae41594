/*
 * Declares persistence operations for SIP stack users. These cover saving and deleting, loading by
 * id, port or id set, and loading with joined security user, station and registrar data. Listing
 * clients and checking whether a userinfo value already exists are also included.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.SipStackUsers;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface SipStackUsersDao {
    void save(SipStackUsers sipStackUsers);

    SipStackUsers load(Integer id);

    SipStackUsers loadWithSecUser(Integer id);

    List<SipStackUsers> loadByVirtaddr(Integer sipPortId);

    void delete(Integer id);


    List<SipStackUsers> loadWithStations(Integer virtaddr);

    SipStackUsers loadWithStationsById(Integer terminalId);

    List<SipStackUsers> loadClients();

    boolean checkUserinfoExists(String userinfo);

    List<SipStackUsers> listByIds(Set<Integer> ids);

    Optional<SipStackUsers> findById(Integer id);


}
