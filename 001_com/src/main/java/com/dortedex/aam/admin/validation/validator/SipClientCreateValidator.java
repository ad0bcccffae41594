/*
 * Rejects a SIP client body whose userId equals the userinfo of a client the DAO loads, skipping
 * the record that has the body's own id.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerClientJson;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.validation.annotation.SipClientCreate;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A new client's userId must not be the userinfo of an existing client, on any server. A body that
 * carries an id is that client itself, so its own record does not count. A missing userId is left
 * to the service, which rejects it.
 */
public class SipClientCreateValidator implements ConstraintValidator<SipClientCreate, SipServerClientJson> {

    @Autowired
    private SipStackUsersDao sipStackUsersDao;

    @Override
    public boolean isValid(@Nullable final SipServerClientJson value, final ConstraintValidatorContext context) {
        if (value == null || value.getUserId() == null) {
            return true;
        }
        // The id filter runs first: for a body with id 5 and userId "alice", client 5 holding
        // "alice" is skipped, while client 7 holding "alice" makes it fail. The comparison is
        // exact and case-sensitive.
        return sipStackUsersDao.loadClients().stream()
            .filter(user -> value.getId() == null || !value.getId().equals(user.getId()))
            .noneMatch(user -> value.getUserId().equals(user.getUserinfo()));
    }
}
