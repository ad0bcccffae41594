/*
 * Declares shared security beans. These are a DAO authentication provider that loads users through
 * the apiUserServiceImpl service and checks them with the digest hash encoder, the two password
 * encoders under explicit names, and the license-based manager built from the licence states DAO.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.orm.dao.LicAxisLicenceStatesDao;

import cz.nn.common.spring.web.security.DigestHashPasswordEncoder;
import cz.nn.common.spring.web.security.service.WebUserService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class CustomSecurityConfig {
    /**
     * Bean name and qualifiers must match the injection points; DigestSecurityConfig asks for this
     * provider as digestDaoAuthenticationProvider.
     */
    @Bean(name = "digestDaoAuthenticationProvider")
    public DaoAuthenticationProvider digestAuthenticationProvider(@Qualifier("apiUserServiceImpl") WebUserService webUserService,
                                                                  @Qualifier("digestHashPasswordEncoder") PasswordEncoder passwordEncoder) {
        DaoAuthenticationProvider auth = new DaoAuthenticationProvider();
        auth.setUserDetailsService(webUserService);
        auth.setPasswordEncoder(passwordEncoder);

        return auth;
    }

    @Bean(name = "bCryptPasswordEncoder")
    public BCryptPasswordEncoder bCryptPasswordEncoder() {
        // Registered under an explicit name so qualifier lookups can tell it apart from the digest
        // encoder.
        return new BCryptPasswordEncoder();
    }

    @Bean(name = "digestHashPasswordEncoder")
    public DigestHashPasswordEncoder digestHashPasswordEncoder() {
        return new DigestHashPasswordEncoder();
    }

    @Bean
    public LicenseAuthenticationManager licenseAuthenticationManager(LicAxisLicenceStatesDao licAxisLicenceStatesDao) {
        return new LicenseAuthenticationManager(licAxisLicenceStatesDao);
    }
}
