/*
 * Converts the web-layer visual profile model into the operational API JSON. It copies each field
 * one to one, then builds the nested light setting through a private helper. No value is
 * transformed, defaulted or validated along the way.
 */
package com.dortedex.aam.admin.operationalapi.visualprofiles;

import com.dortedex.aam.admin.api.json.visualprofile.LightProfileJson;
import com.dortedex.aam.admin.api.json.visualprofile.VisualProfileJson;

public class VisualProfileApiUtil {

  /**
   * The constructor throws, so even a reflective instantiation fails; callers use only the static
   * methods.
   */
  private VisualProfileApiUtil() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Builds a new VisualProfileApiJson on each call. The argument must be non-null, because its
   * getters are called without a check.
   */
  public static VisualProfileApiJson transformToApiJson(VisualProfileJson webApiJson) {
    VisualProfileApiJson apiJson = new VisualProfileApiJson();
    apiJson.setId(webApiJson.getId());
    apiJson.setName(webApiJson.getName());
    apiJson.setDescription(webApiJson.getDescription());
    apiJson.setText(webApiJson.getText());
    apiJson.setTextLayout(webApiJson.getTextLayout());
    apiJson.setScrollSpeed(webApiJson.getScrollSpeed());
    apiJson.setFontColourHex(webApiJson.getFontColourHex());
    apiJson.setBackgroundColourHex(webApiJson.getBackgroundColourHex());
    apiJson.setAudioSync(webApiJson.getAudioSync());
    apiJson.setRepetition(webApiJson.getRepetition());
    apiJson.setDuration(webApiJson.getDuration());
    apiJson.setTimeLimit(webApiJson.getTimeLimit());
    apiJson.setLightEnabled(webApiJson.getLightEnabled());
    // The status flags are read through is-prefixed getters, matching their primitive boolean type
    // on both sides.
    apiJson.setPagingDefault(webApiJson.isPagingDefault());
    apiJson.setAnnouncementDefault(webApiJson.isAnnouncementDefault());
    apiJson.setUsed(webApiJson.isUsed());
    // The light profile is converted on every call, even when lightEnabled is false. The source
    // must therefore carry a non-null light profile for the helper to read.
    apiJson.setLightProfile(getLightProfileApiJson(webApiJson.getLightProfile()));
    return apiJson;
  }

  /**
   * Copies the ten light fields into a new LightProfileApiJson. The colour set is stored as the
   * same reference that getColours returns, not as a new set.
   */
  private static LightProfileApiJson getLightProfileApiJson(LightProfileJson webApiJson) {
    LightProfileApiJson lightProfileApiJson = new LightProfileApiJson();
    lightProfileApiJson.setId(webApiJson.getId());
    lightProfileApiJson.setName(webApiJson.getName());
    lightProfileApiJson.setDescription(webApiJson.getDescription());
    lightProfileApiJson.setType(webApiJson.getType());
    lightProfileApiJson.setPattern(webApiJson.getPattern());
    lightProfileApiJson.setColours(webApiJson.getColours());
    lightProfileApiJson.setIntensity(webApiJson.getIntensity());
    lightProfileApiJson.setSpeed(webApiJson.getSpeed());
    lightProfileApiJson.setAudioSync(webApiJson.getAudioSync());
    lightProfileApiJson.setDuration(webApiJson.getDuration());
    return lightProfileApiJson;
  }
}
