/*
 * Declares the contract for reading and updating groups of global settings: audio, libraries,
 * calendar, proxy, site API, paging, contacts, scheduling and content, PTP, and advanced network.
 * Each group moves as its own JSON object. Most groups pair a getter with an updater, while
 * scheduling-and-content has only an updater.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.ContactJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSAudioJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSCalendarJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSLibrariesJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSProxyJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSSiteApiJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetworkAdvancedJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.PtpJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.SchedulingAndContentJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;

import java.util.concurrent.ExecutionException;

public interface GlobalSettingsService {
    /**
     * This is the only member that declares the checked ExecutionException and
     * InterruptedException, so callers of the audio update must handle a failed or interrupted
     * asynchronous wait.
     */
    void updateAudio(GSAudioJson audio) throws ExecutionException, InterruptedException;
    GSAudioJson getAudio();

    GSLibrariesJson getLibraries();
    void updateLibraries(GSLibrariesJson libraries);

    GSCalendarJson getCalendar();
    void updateCalendar(GSCalendarJson calendar);

    GSProxyJson getProxy();
    void updateProxy(GSProxyJson proxy);

    GSSiteApiJson getSiteApi();
    void updateSiteApi(GSSiteApiJson siteApi);

    VoipJson getPagingGlobal();
    void updatePagingGlobal(VoipJson pagingGlobal);

    ContactJson getContacts();
    void updateContacts(ContactJson contacts);

    /**
     * No matching getter is declared, so callers cannot read scheduling and content back through
     * this interface.
     */
    void updateSchedulingAndContent(SchedulingAndContentJson schedulingAndContent);

    PtpJson getPtp();
    void updatePtp(PtpJson ptp);

    void updateNetworkAdvanced(NetworkAdvancedJson networkAdvanced);
    NetworkAdvancedJson getNetworkAdvanced();
}
