/*
 * Declares license operations: reading the current license and its state, uploading license files
 * from a location, loading the installed license for a site, and reading the computer id and
 * license file data.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.ComputerIdJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.LicenseStateJson;
import com.dortedex.aam.admin.apiweb.v1.controller.license.LicenseWrapperJson;
import com.dortedex.aam.admin.db.model.sub.LicSourcesInstalled;

import java.io.NotActiveException;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public interface LicenseService {

	LicenseWrapperJson getLicense();

	/**
	 * Both upload methods take a file location and may throw NotActiveException.
	 */
	int upload(String licenseFileLocation) throws NotActiveException;

	LicenseStateJson getLicenseState();

    LicSourcesInstalled loadLicense(int siteId);

    ComputerIdJson getComputerId();

    byte[] findBestLicenseFile();

    String getADF();

    int uploadALF(String licenseFileLocation) throws NotActiveException;
}
