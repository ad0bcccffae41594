/*
 * Base of the TCP and UDP port validators: each subclass fixes the protocol in its constructor and
 * passes required through setRequired from initialize. isValid then checks the range and scans the
 * used ports.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.service.NetIpPortStatService;

import cz.nn.common.enums.NetEIpProtocol;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.lang.annotation.Annotation;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A port is available when it lies in 1..65535 and no used port (the port statistics and the
 * ports that the configuration holds, see {@link NetIpPortStatService#getUsedPorts()}) has the
 * same number over the validator's protocol. The same number over another protocol does not count.
 */
abstract class PortAvailableValidator<A extends Annotation> implements ConstraintValidator<A, Integer> {

    private final NetEIpProtocol protocol;

    /**
     * Defaults to false, so a null passes until a subclass's initialize sets it.
     */
    private boolean required;

    /**
     * Filled by autowiring, so instances must come from a Spring-aware validator factory.
     */
    @Autowired
    private NetIpPortStatService netIpPortStatService;

    PortAvailableValidator(NetEIpProtocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Whether a null value fails, from the annotation.
     */
    void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public boolean isValid(@Nullable final Integer value, final ConstraintValidatorContext context) {
        if (value == null) {
            return !required;
        }
        // 0 and negatives fail, 65535 passes and 65536 fails; no used ports are fetched for an
        // out-of-range number.
        if (value <= 0 || value >= 65536) {
            return false;
        }
        // Used ports are fetched on every call, and a port counts only when both its number and
        // its protocol code match, so TCP 5060 in use leaves UDP 5060 available.
        return netIpPortStatService.getUsedPorts().stream()
            .noneMatch(ipPort -> value.equals(ipPort.getPort()) && Objects.equals(ipPort.getProtocol(), protocol.getCode()));
    }
}
