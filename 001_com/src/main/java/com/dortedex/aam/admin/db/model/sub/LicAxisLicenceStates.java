/*
 * Exposes five integer licence-state codes as LicEAxisLicenceState values: trial, licence, resync
 * grace, modify grace and expiry grace, all inherited from LicAxisLicenceStatesBase. Each getter
 * decodes its own field through a new EnumConverterBase, and each setter writes the enum's code
 * back into the same field. The integer field stays the stored form, and the enum is only a view
 * over it.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.LicAxisLicenceStatesBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.LicEAxisLicenceState;

public class LicAxisLicenceStates extends LicAxisLicenceStatesBase {

    /**
     * Reads trialState. The other four getters follow this same decode-and-cast pattern, each on
     * its own field, and build a fresh converter on every call.
     */
    public LicEAxisLicenceState getTrialStateEnum() {
        EnumConverterBase<LicEAxisLicenceState> enumConverterBase = new EnumConverterBase<>(LicEAxisLicenceState.class);
        return (LicEAxisLicenceState) enumConverterBase.convertToEntityAttribute(trialState);
    }

    /**
     * There is no null branch here, unlike the setters in LicSourcesInstalled. A null state throws
     * NullPointerException from getCode(), so callers must pass a value; the same holds for all
     * five setters.
     */
    public void setTrialStateEnum(LicEAxisLicenceState state) {
        this.trialState = state.getCode();
    }

    public LicEAxisLicenceState getLicStateEnum() {
        EnumConverterBase<LicEAxisLicenceState> enumConverterBase = new EnumConverterBase<>(LicEAxisLicenceState.class);
        return (LicEAxisLicenceState) enumConverterBase.convertToEntityAttribute(licState);
    }

    public void setLicStateEnum(LicEAxisLicenceState state) {
        this.licState = state.getCode();
    }

    public LicEAxisLicenceState getResyncGraceStateEnum() {
        EnumConverterBase<LicEAxisLicenceState> enumConverterBase = new EnumConverterBase<>(LicEAxisLicenceState.class);
        return (LicEAxisLicenceState) enumConverterBase.convertToEntityAttribute(resyncgraceState);
    }

    public void setResyncGraceStateEnum(LicEAxisLicenceState state) {
        // Writes resyncgraceState, the same field that getResyncGraceStateEnum decodes, so a set
        // followed by a get round-trips through the enum code.
        this.resyncgraceState = state.getCode();
    }

    public LicEAxisLicenceState getModifyGraceStateEnum() {
        EnumConverterBase<LicEAxisLicenceState> enumConverterBase = new EnumConverterBase<>(LicEAxisLicenceState.class);
        return (LicEAxisLicenceState) enumConverterBase.convertToEntityAttribute(modifygraceState);
    }

    public void setModifyGraceStateEnum(LicEAxisLicenceState state) {
        this.modifygraceState = state.getCode();
    }

    public LicEAxisLicenceState getExpiryGraceStateEnum() {
        EnumConverterBase<LicEAxisLicenceState> enumConverterBase = new EnumConverterBase<>(LicEAxisLicenceState.class);
        return (LicEAxisLicenceState) enumConverterBase.convertToEntityAttribute(expirygraceState);
    }

    public void setExpiryGraceStateEnum(LicEAxisLicenceState state) {
        this.expirygraceState = state.getCode();
    }

}
