/*
 * Binds PortAvailableValidator to TCP and to the TcpPortAvailable annotation.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.TcpPortAvailable;

import cz.nn.common.enums.NetEIpProtocol;

/**
 * See {@link PortAvailableValidator}: the port must be free over TCP.
 */
public class TcpPortAvailableValidator extends PortAvailableValidator<TcpPortAvailable> {

    public TcpPortAvailableValidator() {
        super(NetEIpProtocol.TCP);
    }

    @Override
    public void initialize(final TcpPortAvailable constraintAnnotation) {
        // Must run before isValid, since the base class's required flag stays false until it is
        // set here.
        setRequired(constraintAnnotation.required());
    }
}
