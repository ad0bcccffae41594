/*
 * Declares reading the application version and building a version JSON string.
 */
package com.dortedex.aam.admin.service;

/**
 * Version of the running application.
 */
public interface VersionService {

    String generateVersionJsonString();

    String readAppVersion();
}
