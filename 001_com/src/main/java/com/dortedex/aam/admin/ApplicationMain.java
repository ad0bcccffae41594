/*
 * Starts the Spring Boot admin application with no DataSource auto-configuration, with caching on
 * and with the nnlib common setup that @NnlibCommonEnable brings in.
 */
package com.dortedex.aam.admin;

import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionOneShot;

import cz.nn.configuration.NnlibCommonEnable;

import org.springdoc.core.utils.SpringDocUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.cache.annotation.EnableCaching;

/**
 * Entry point of application
 */
@SpringBootApplication(exclude = {
        DataSourceAutoConfiguration.class
})
@NnlibCommonEnable
@EnableCaching
public class ApplicationMain {

    /**
     * The main method of application
     */
    public static void main(String[] args) {
        // SpringDocUtils holds static configuration, so AudioSessionOneShot is registered as a
        // parent type before run() builds the context and the OpenAPI model is generated from it.
        SpringDocUtils.getConfig().addParentType(AudioSessionOneShot.class.getSimpleName());
        SpringApplication.run(ApplicationMain.class, args);
    }
}
