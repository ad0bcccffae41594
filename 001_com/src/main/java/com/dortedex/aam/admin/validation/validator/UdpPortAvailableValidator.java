/*
 * Binds PortAvailableValidator to UDP and to the UdpPortAvailable annotation.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.UdpPortAvailable;

import cz.nn.common.enums.NetEIpProtocol;

/**
 * See {@link PortAvailableValidator}: the port must be free over UDP.
 */
public class UdpPortAvailableValidator extends PortAvailableValidator<UdpPortAvailable> {

    public UdpPortAvailableValidator() {
        super(NetEIpProtocol.UDP);
    }

    @Override
    public void initialize(final UdpPortAvailable constraintAnnotation) {
        // Copies required into the base class before validation; without it a null port would
        // always pass.
        setRequired(constraintAnnotation.required());
    }
}
