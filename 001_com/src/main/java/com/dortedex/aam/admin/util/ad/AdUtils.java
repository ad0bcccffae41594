/*
 * Derives LDAP connection defaults from the domain controller that Netapi32Util.getDC reports for
 * this Windows machine: a base DN built from the domain name, and a server name. Both methods
 * return null when the Win32 lookup fails.
 */
package com.dortedex.aam.admin.util.ad;

import com.sun.jna.platform.win32.Netapi32Util;
import com.sun.jna.platform.win32.Win32Exception;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AdUtils {

    private AdUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static String getDefaultBaseDN() {
        try {
            String domain = Netapi32Util.getDC().domainName;
            String[] domainArray = domain.split("\\.");
            StringBuilder baseDn = new StringBuilder();

            // Each dot-separated label becomes an upper-cased DC= component, with commas between
            // components and none trailing, so "corp.example.com" gives
            // "DC=CORP,DC=EXAMPLE,DC=COM".
            for (int i = 0; i < domainArray.length; i++) {
                baseDn.append("DC=").append(domainArray[i].toUpperCase());
                if (i < domainArray.length - 1) {
                    baseDn.append(",");
                }
            }
            return baseDn.toString();
        } catch (Win32Exception ex) {
            return null;
        }
    }

    public static String getDefaultAdServer() {
        try {
            String logonServer = Netapi32Util.getDC().name;
            return logonServer.replace("\\", "");
        } catch (Win32Exception ex) {
            return null;
        }
    }
}
