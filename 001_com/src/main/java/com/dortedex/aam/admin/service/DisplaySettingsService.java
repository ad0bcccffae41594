/*
 * Declares reading and partial updating of the global display profile and of the announcement and
 * paging visual-profile settings.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.visualprofile.GlobalDisplayProfileJson;
import com.dortedex.aam.admin.api.json.visualprofile.GlobalVisualProfileJson;

public interface DisplaySettingsService {

    void updateGlobalDisplaySettings(GlobalDisplayProfileJson updatedGlobalProfile);

    GlobalDisplayProfileJson getGlobalDisplaySettings();

    void updateGlobalVisualProfileSettings(GlobalVisualProfileJson globalProfile);

    GlobalVisualProfileJson getGlobalVisualProfileSettings();
}
