package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.service.NetIpPortStatService;
import com.dortedex.aam.admin.validation.annotation.TcpPortAvailable;

import cz.nn.common.enums.NetEIpProtocol;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A port is available when it lies in 1..65535 and no used port (the port statistics and the
 * ports that the configuration holds, see {@link NetIpPortStatService#getUsedPorts()}) has the
 * same number over TCP. The same number over another protocol does not count.
 */
public class TcpPortAvailableValidator implements ConstraintValidator<TcpPortAvailable, Integer> {

    private TcpPortAvailable constraintAnnotation;

    @Autowired
    private NetIpPortStatService netIpPortStatService;

    @Override
    public void initialize(final TcpPortAvailable constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable final Integer value, final ConstraintValidatorContext context) {
        if (value == null) {
            return !constraintAnnotation.required();
        }
        if (value <= 0 || value >= 65536) {
            return false;
        }
        return netIpPortStatService.getUsedPorts().stream()
            .noneMatch(ipPort -> value.equals(ipPort.getPort()) && Objects.equals(ipPort.getProtocol(), NetEIpProtocol.TCP.getCode()));
    }
}
