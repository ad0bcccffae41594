/*
 * Declares creation, full update, patch, deletion and reads of visual profiles; deletion takes a
 * separate JSON argument besides the id.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.visualprofile.VisualProfileCreateJson;
import com.dortedex.aam.admin.api.json.visualprofile.VisualProfileDeleteJson;
import com.dortedex.aam.admin.api.json.visualprofile.VisualProfileJson;

import jakarta.validation.Valid;

import java.util.List;

public interface VisualProfileService {
    VisualProfileJson createVisualProfile(@Valid VisualProfileCreateJson visualProfileCreateJson);
    VisualProfileJson updateVisualProfile(long visualProfileId, VisualProfileJson visualProfileJson);
    VisualProfileJson patchVisualProfile(long visualProfileId, VisualProfileJson visualProfileJson);
    void deleteVisualProfile(long visualProfileId, VisualProfileDeleteJson visualProfileDeleteJson);
    VisualProfileJson getVisualProfile(long visualProfileId);
    List<VisualProfileJson> getVisualProfiles();
}
