/*
 * Turns a stored licence-state record into a status, a reason and the matching expiry and warning
 * dates, and reads machine identifiers such as the computer name, BIOS serial and OEM strings
 * through PowerShell or wmic. The status path first blanks out placeholder dates. It then lets an
 * expired grace period win, then a running grace period, then an active licence or trial, and
 * finally reports the entry that expired most recently. The stages compare the record's five state
 * and date pairs (licence, trial and three grace periods) with each other and with the current
 * time. The identifier readers share one pattern: run a command, accept only a zero exit code and
 * enough output lines, and otherwise log the output and return null.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;
import com.dortedex.aam.admin.settings.license.LicenseStatusJson;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.netspeaker.common.gen.enums.LicEAxisLicenceState;
import cz.nn.netspeaker.common.gen.enums.LicEAxisStatus;
import cz.nn.netspeaker.common.gen.enums.LicEAxisStatusReason;

import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LicenseUtil {
    /**
     * Logged when the final fallback in transformToJson cannot name any expired entry.
     */
    private static final String UNEXPECTED_LICENSE_STATE = "unexpected license state";
    /**
     * Common prefix for every log message from the machine-identifier readers, followed by what
     * was being read.
     */
    public static final String ERROR_GETTING = "error getting ";
    /**
     * Threshold for placeholder dates: nullDate() turns anything strictly before 1 January 1650
     * into null, so such dates never reach the comparisons or the returned JSON.
     */
    public static final LocalDateTime nullDate = LocalDateTime.of(1650, 1, 1, 0, 0, 0);

    /**
     * Decides the status in a fixed priority order, and the first rule that applies returns.
     * Reordering the blocks therefore changes which reason wins when several periods overlap. An
     * empty Optional yields NON_LICENSED with reason LICENSE_EXPIRED and no dates.
     */
    public static LicenseStatusJson transformToJson(Optional<LicAxisLicenceStates> licAxisLicenceStatesOpt) {

        if (licAxisLicenceStatesOpt.isEmpty()) {
            log.error("not found license state");
            return new LicenseStatusJson(LicEAxisStatus.NON_LICENSED, LicEAxisStatusReason.LICENSE_EXPIRED, null, null);
        }
        LicAxisLicenceStates licAxisLicenceStates = licAxisLicenceStatesOpt.get();

        // Rewrites the record in place through its setters, so the caller's object also loses its
        // pre-1650 dates. This must run before any comparison so that those dates count as unset.
        licAxisLicenceStates = nullAllDates(licAxisLicenceStates);

        GraceType graceType;
        // An expired grace period outranks everything else, including an active licence. For
        // example, if modify grace expired on day 10 and resync grace on day 20, the result is
        // NON_LICENSED with EXPANDED_NETWORK and the modify dates.
        GraceType expiredGraceType = getExpiredGraceType(licAxisLicenceStates);
        if (expiredGraceType != GraceType.NONE) {
            switch (expiredGraceType) {
                case RESYNC:
                    return new LicenseStatusJson(LicEAxisStatus.NON_LICENSED, LicEAxisStatusReason.RESYNC_PASSED, licAxisLicenceStates.getResyncgraceExpiry(), licAxisLicenceStates.getResyncgraceWarning());
                case MODIFY:
                    return new LicenseStatusJson(LicEAxisStatus.NON_LICENSED, LicEAxisStatusReason.EXPANDED_NETWORK, licAxisLicenceStates.getModifygraceExpiry(), licAxisLicenceStates.getModifygraceWarning());
                case EXPIRY:
                    return new LicenseStatusJson(LicEAxisStatus.NON_LICENSED, LicEAxisStatusReason.LICENSE_EXPIRED, licAxisLicenceStates.getExpirygraceExpiry(), licAxisLicenceStates.getExpirygraceWarning());
                default:
                    // no expired grace type, continue
            }
        }

        // Reached only when no grace period counts as expired; picks the running grace period that
        // ends first.
        graceType = getGraceType(licAxisLicenceStates);
        if (graceType != null) {
            switch (graceType) {
                case RESYNC:
                    return new LicenseStatusJson(LicEAxisStatus.GRACE_LOCAL, LicEAxisStatusReason.RESYNC, licAxisLicenceStates.getResyncgraceExpiry(), licAxisLicenceStates.getResyncgraceWarning());
                case MODIFY:
                    return new LicenseStatusJson(LicEAxisStatus.GRACE_LOCAL, LicEAxisStatusReason.EXPANDED_NETWORK, licAxisLicenceStates.getModifygraceExpiry(), licAxisLicenceStates.getModifygraceWarning());
                case EXPIRY:
                    // A running expiry grace still yields LICENSED if the main licence is active,
                    // see processExpiryGrace.
                    return processExpiryGrace(licAxisLicenceStates);
                default:
                    break;
            }
        }

        // The legacy flag forces LICENSED even when the licence state is not active; a null flag
        // is treated as false.
        if (isActiveState(licAxisLicenceStates.getLicStateEnum(), licAxisLicenceStates.getLicExpiry())
                || (licAxisLicenceStates.getLegacy() != null && licAxisLicenceStates.getLegacy())) {
            return new LicenseStatusJson(LicEAxisStatus.LICENSED, null, licAxisLicenceStates.getLicExpiry(), licAxisLicenceStates.getLicWarning());
        } else if (isActiveState(licAxisLicenceStates.getTrialStateEnum(), licAxisLicenceStates.getTrialExpiry())) {
            // An active trial on an OEM record is reported as LICENSED but still carries the trial
            // dates; a null oem flag counts as false.
            if (licAxisLicenceStates.getOem() != null && licAxisLicenceStates.getOem()) {
                return new LicenseStatusJson(LicEAxisStatus.LICENSED, null, licAxisLicenceStates.getTrialExpiry(), licAxisLicenceStates.getTrialWarning());
            } else {
                return new LicenseStatusJson(LicEAxisStatus.TRIAL, null, licAxisLicenceStates.getTrialExpiry(), licAxisLicenceStates.getTrialWarning());
            }
        } else {
            // Nothing is active, so the entry that expired last decides the reason and which dates
            // are returned.
            LicStateType expiredType = getLatestExpiredType(licAxisLicenceStates);
            switch (expiredType) {
                case RESYNC_GRACE:
                    return new LicenseStatusJson(LicEAxisStatus.NON_LICENSED, LicEAxisStatusReason.RESYNC_PASSED, licAxisLicenceStates.getResyncgraceExpiry(), licAxisLicenceStates.getResyncgraceWarning());
                case MODIFY_GRACE:
                    return new LicenseStatusJson(LicEAxisStatus.NON_LICENSED, LicEAxisStatusReason.EXPANDED_NETWORK, licAxisLicenceStates.getModifygraceExpiry(), licAxisLicenceStates.getModifygraceWarning());
                case EXPIRY_GRACE:
                    return new LicenseStatusJson(LicEAxisStatus.NON_LICENSED, LicEAxisStatusReason.LICENSE_EXPIRED, licAxisLicenceStates.getExpirygraceExpiry(), licAxisLicenceStates.getExpirygraceWarning());
                case TRIAL:
                    return new LicenseStatusJson(LicEAxisStatus.NON_LICENSED, LicEAxisStatusReason.TRIAL_EXPIRED, licAxisLicenceStates.getTrialExpiry(), licAxisLicenceStates.getTrialWarning());
                case LICENSED:
                    return new LicenseStatusJson(LicEAxisStatus.NON_LICENSED, LicEAxisStatusReason.LICENSE_EXPIRED, licAxisLicenceStates.getLicExpiry(), licAxisLicenceStates.getLicWarning());
                case NONE:
                default:
                    // Reached only when none of the five states is EXPIRED. An example is a
                    // licence whose state is ACTIVE but whose date has passed, with nothing marked
                    // EXPIRED.
                    return createErrorStatusAndLog();
            }
        }
    }

    /**
     * Applies nullDate to all ten expiry and warning dates and returns the same instance it was
     * given.
     */
    private static LicAxisLicenceStates nullAllDates(LicAxisLicenceStates licAxisLicenceStates) {
        licAxisLicenceStates.setLicExpiry(nullDate(licAxisLicenceStates.getLicExpiry()));
        licAxisLicenceStates.setTrialExpiry(nullDate(licAxisLicenceStates.getTrialExpiry()));
        licAxisLicenceStates.setResyncgraceExpiry(nullDate(licAxisLicenceStates.getResyncgraceExpiry()));
        licAxisLicenceStates.setModifygraceExpiry(nullDate(licAxisLicenceStates.getModifygraceExpiry()));
        licAxisLicenceStates.setExpirygraceExpiry(nullDate(licAxisLicenceStates.getExpirygraceExpiry()));
        licAxisLicenceStates.setLicWarning(nullDate(licAxisLicenceStates.getLicWarning()));
        licAxisLicenceStates.setTrialWarning(nullDate(licAxisLicenceStates.getTrialWarning()));
        licAxisLicenceStates.setResyncgraceWarning(nullDate(licAxisLicenceStates.getResyncgraceWarning()));
        licAxisLicenceStates.setModifygraceWarning(nullDate(licAxisLicenceStates.getModifygraceWarning()));
        licAxisLicenceStates.setExpirygraceWarning(nullDate(licAxisLicenceStates.getExpirygraceWarning()));
        return licAxisLicenceStates;
    }

    // dates before nullDate are treated as unset
    private static LocalDateTime nullDate(LocalDateTime localDateTime) {
        // Null passes through unchanged, and a date exactly at the threshold is kept because
        // isBefore is strict.
        if (localDateTime != null && localDateTime.isBefore(nullDate)) {
            return null;
        }
        return localDateTime;
    }

    /**
     * Checks resync, then modify, then expiry grace. Each counts as expired when its state is
     * EXPIRED or its date is already past, and it is returned only if no EXPIRED-state grace ended
     * earlier. Only graces whose state is EXPIRED can rule out a candidate; one that is merely
     * past its date does not, so among those the check order decides.
     */
    private static GraceType getExpiredGraceType(LicAxisLicenceStates licAxisLicenceStates) {
        if (licAxisLicenceStates.getResyncGraceStateEnum() == LicEAxisLicenceState.EXPIRED
                || (licAxisLicenceStates.getResyncgraceExpiry() != null && licAxisLicenceStates.getResyncgraceExpiry().isBefore(LocalDateTime.now()))) {
            if (isEarliestGraceExpired(licAxisLicenceStates.getResyncgraceExpiry(), licAxisLicenceStates)) {
                return GraceType.RESYNC;
            }
        }
        if (licAxisLicenceStates.getModifyGraceStateEnum() == LicEAxisLicenceState.EXPIRED
                || (licAxisLicenceStates.getModifygraceExpiry() != null && licAxisLicenceStates.getModifygraceExpiry().isBefore(LocalDateTime.now()))) {
            if (isEarliestGraceExpired(licAxisLicenceStates.getModifygraceExpiry(), licAxisLicenceStates)) {
                return GraceType.MODIFY;
            }
        }
        if (licAxisLicenceStates.getExpiryGraceStateEnum() == LicEAxisLicenceState.EXPIRED
                || (licAxisLicenceStates.getExpirygraceExpiry() != null && licAxisLicenceStates.getExpirygraceExpiry().isBefore(LocalDateTime.now()))) {
            if (isEarliestGraceExpired(licAxisLicenceStates.getExpirygraceExpiry(), licAxisLicenceStates)) {
                return GraceType.EXPIRY;
            }
        }
        return GraceType.NONE;
    }

    /**
     * True when no grace in EXPIRED state has a strictly earlier date than graceExpiry. The
     * candidate's own entry never rules itself out, and equal dates also pass, because isBefore is
     * strict.
     */
    private static boolean isEarliestGraceExpired(LocalDateTime graceExpiry, LicAxisLicenceStates licAxisLicenceStates) {
        if (licAxisLicenceStates.getModifyGraceStateEnum() == LicEAxisLicenceState.EXPIRED && licAxisLicenceStates.getModifygraceExpiry() != null && licAxisLicenceStates.getModifygraceExpiry().isBefore(graceExpiry)) {
            return false;
        }
        if (licAxisLicenceStates.getExpiryGraceStateEnum() == LicEAxisLicenceState.EXPIRED && licAxisLicenceStates.getExpirygraceExpiry() != null && licAxisLicenceStates.getExpirygraceExpiry().isBefore(graceExpiry)) {
            return false;
        }
        if (licAxisLicenceStates.getResyncGraceStateEnum() == LicEAxisLicenceState.EXPIRED && licAxisLicenceStates.getResyncgraceExpiry() != null && licAxisLicenceStates.getResyncgraceExpiry().isBefore(graceExpiry)) {
            return false;
        }
        return true;
    }

    /**
     * Within an expiry grace, an active main licence takes over and its own dates are returned;
     * otherwise the grace is reported with reason EXPIRED and the grace dates.
     */
    private static LicenseStatusJson processExpiryGrace(LicAxisLicenceStates licAxisLicenceStates) {
        if (isActiveState(licAxisLicenceStates.getLicStateEnum(), licAxisLicenceStates.getLicExpiry())) {
            return new LicenseStatusJson(LicEAxisStatus.LICENSED, null, licAxisLicenceStates.getLicExpiry(), licAxisLicenceStates.getLicWarning());
        } else {
            return new LicenseStatusJson(LicEAxisStatus.GRACE_LOCAL, LicEAxisStatusReason.EXPIRED, licAxisLicenceStates.getExpirygraceExpiry(), licAxisLicenceStates.getExpirygraceWarning());
        }
    }

    /**
     * Same result as the empty-Optional case in transformToJson, with an error log added.
     */
    private static LicenseStatusJson createErrorStatusAndLog() {
        log.error(UNEXPECTED_LICENSE_STATE);
        return new LicenseStatusJson(LicEAxisStatus.NON_LICENSED, LicEAxisStatusReason.LICENSE_EXPIRED, null, null);
    }

    /**
     * Tries licence, trial, resync, modify and expiry grace in that order, and returns the first
     * EXPIRED entry whose date is the latest among all EXPIRED entries. On a tie, the entry
     * earlier in this order wins. Example: licence expired on day 10 and trial on day 20, so the
     * licence fails the comparison and TRIAL is returned.
     */
    private static LicStateType getLatestExpiredType(LicAxisLicenceStates licAxisLicenceStates) {
        if (licAxisLicenceStates.getLicStateEnum() == LicEAxisLicenceState.EXPIRED
                && isLatestExpired(licAxisLicenceStates.getLicExpiry(), licAxisLicenceStates)) {
            return LicStateType.LICENSED;
        } else if (licAxisLicenceStates.getTrialStateEnum() == LicEAxisLicenceState.EXPIRED
                && isLatestExpired(licAxisLicenceStates.getTrialExpiry(), licAxisLicenceStates)) {
            return LicStateType.TRIAL;
        } else if (licAxisLicenceStates.getResyncGraceStateEnum() == LicEAxisLicenceState.EXPIRED
                && isLatestExpired(licAxisLicenceStates.getResyncgraceExpiry(), licAxisLicenceStates)) {
            return LicStateType.RESYNC_GRACE;
        } else if (licAxisLicenceStates.getModifyGraceStateEnum() == LicEAxisLicenceState.EXPIRED
                && isLatestExpired(licAxisLicenceStates.getModifygraceExpiry(), licAxisLicenceStates)) {
            return LicStateType.MODIFY_GRACE;
        } else if (licAxisLicenceStates.getExpiryGraceStateEnum() == LicEAxisLicenceState.EXPIRED
                && isLatestExpired(licAxisLicenceStates.getExpirygraceExpiry(), licAxisLicenceStates)) {
            return LicStateType.EXPIRY_GRACE;
        }

        return LicStateType.NONE;
    }

    /**
     * Operator precedence makes this expiry == null OR the conjunction of all five clauses. Each
     * clause holds when that entry is not EXPIRED, or when it has a date and expiry is at or after
     * it. An EXPIRED entry with a null date fails its clause for every dated candidate, while a
     * null candidate always passes. Some entry therefore always wins once any state is EXPIRED.
     */
    private static boolean isLatestExpired(LocalDateTime expiry, LicAxisLicenceStates licAxisLicenceStates) {
        return expiry == null || (licAxisLicenceStates.getLicStateEnum() != LicEAxisLicenceState.EXPIRED
                || (licAxisLicenceStates.getLicExpiry() != null &&
                (expiry.isAfter(licAxisLicenceStates.getLicExpiry()) || expiry.equals(licAxisLicenceStates.getLicExpiry())))) &&
                (licAxisLicenceStates.getTrialStateEnum() != LicEAxisLicenceState.EXPIRED
                        || (licAxisLicenceStates.getTrialExpiry() != null &&
                        (expiry.isAfter(licAxisLicenceStates.getTrialExpiry()) || expiry.equals(licAxisLicenceStates.getTrialExpiry())))) &&
                (licAxisLicenceStates.getResyncGraceStateEnum() != LicEAxisLicenceState.EXPIRED
                        || (licAxisLicenceStates.getResyncgraceExpiry() != null &&
                        (expiry.isAfter(licAxisLicenceStates.getResyncgraceExpiry()) || expiry.equals(licAxisLicenceStates.getResyncgraceExpiry())))) &&
                (licAxisLicenceStates.getModifyGraceStateEnum() != LicEAxisLicenceState.EXPIRED
                        || (licAxisLicenceStates.getModifygraceExpiry() != null &&
                        (expiry.isAfter(licAxisLicenceStates.getModifygraceExpiry()) || expiry.equals(licAxisLicenceStates.getModifygraceExpiry())))) &&
                (licAxisLicenceStates.getExpiryGraceStateEnum() != LicEAxisLicenceState.EXPIRED
                        || (licAxisLicenceStates.getExpirygraceExpiry() != null &&
                        (expiry.isAfter(licAxisLicenceStates.getExpirygraceExpiry()) || expiry.equals(licAxisLicenceStates.getExpirygraceExpiry()))));
    }

    /**
     * ACTIVE with no date means open-ended. A date counts only if it is strictly in the future, so
     * an entry ending exactly now is inactive. Each call reads the clock anew.
     */
    private static boolean isActiveState(LicEAxisLicenceState licStateEnum, LocalDateTime licExpiry) {
        return licStateEnum == LicEAxisLicenceState.ACTIVE && (licExpiry == null || licExpiry.isAfter(LocalDateTime.now()));
    }

    /**
     * Returns the running grace period that ends first, or GraceType.NONE rather than null when
     * none runs. Resync is asked first, so it wins a tie with modify or expiry, and modify wins a
     * tie with expiry.
     */
    private static GraceType getGraceType(LicAxisLicenceStates licAxisLicenceStates) {
        boolean isResyncGraceActive = isResyncFirstActiveGrace(licAxisLicenceStates);
        if (isResyncGraceActive) {
            return GraceType.RESYNC;
        }

        boolean isModifyGraceActive = isModifyFirstActiveGrace(licAxisLicenceStates);
        if (isModifyGraceActive) {
            return GraceType.MODIFY;
        }

        boolean isExpiryGraceActive = isExpiryFirstActiveGrace(licAxisLicenceStates);
        if (isExpiryGraceActive) {
            return GraceType.EXPIRY;
        }

        return GraceType.NONE;
    }

    /**
     * True only for an active expiry grace that no other active grace undercuts with a strictly
     * earlier date. Asked last, so a tie has already gone to resync or modify.
     */
    private static boolean isExpiryFirstActiveGrace(LicAxisLicenceStates licAxisLicenceStates) {
        if (!isExpiryActive(licAxisLicenceStates)) {
            return false;
        }

        if (isModifyActive(licAxisLicenceStates) && licAxisLicenceStates.getModifygraceExpiry().isBefore(licAxisLicenceStates.getExpirygraceExpiry())) {
            return false;
        }

        if (isResyncActive(licAxisLicenceStates) && licAxisLicenceStates.getResyncgraceExpiry().isBefore(licAxisLicenceStates.getExpirygraceExpiry())) {
            return false;
        }

        return true;
    }

    /**
     * Same rule seen from the modify period: with modify ending on day 5 and an active resync
     * ending on day 8, this returns true.
     */
    private static boolean isModifyFirstActiveGrace(LicAxisLicenceStates licAxisLicenceStates) {
        if (!isModifyActive(licAxisLicenceStates)) {
            return false;
        }

        if (isResyncActive(licAxisLicenceStates) && licAxisLicenceStates.getResyncgraceExpiry().isBefore(licAxisLicenceStates.getModifygraceExpiry())) {
            return false;
        }

        if (isExpiryActive(licAxisLicenceStates) && licAxisLicenceStates.getExpirygraceExpiry().isBefore(licAxisLicenceStates.getModifygraceExpiry())) {
            return false;
        }

        return true;
    }

    /**
     * Because equal dates never make this false, resync wins every tie in getGraceType.
     */
    private static boolean isResyncFirstActiveGrace(LicAxisLicenceStates licAxisLicenceStates) {
        if (!isResyncActive(licAxisLicenceStates)) {
            return false;
        }

        if (isModifyActive(licAxisLicenceStates) && licAxisLicenceStates.getModifygraceExpiry().isBefore(licAxisLicenceStates.getResyncgraceExpiry())) {
            return false;
        }

        if (isExpiryActive(licAxisLicenceStates) && licAxisLicenceStates.getExpirygraceExpiry().isBefore(licAxisLicenceStates.getResyncgraceExpiry())) {
            return false;
        }

        return true;
    }

    /**
     * These three helpers pair each grace period's state with its own expiry date for
     * isActiveState.
     */
    private static boolean isExpiryActive(LicAxisLicenceStates licAxisLicenceStates) {
        return isActiveState(licAxisLicenceStates.getExpiryGraceStateEnum(), licAxisLicenceStates.getExpirygraceExpiry());
    }

    private static boolean isModifyActive(LicAxisLicenceStates licAxisLicenceStates) {
        return isActiveState(licAxisLicenceStates.getModifyGraceStateEnum(), licAxisLicenceStates.getModifygraceExpiry());
    }

    private static boolean isResyncActive(LicAxisLicenceStates licAxisLicenceStates) {
        return isActiveState(licAxisLicenceStates.getResyncGraceStateEnum(), licAxisLicenceStates.getResyncgraceExpiry());
    }

    /**
     * NONE marks that no grace applies; both grace lookups return it instead of null.
     */
    private enum GraceType {
        RESYNC, MODIFY, EXPIRY, NONE
    }

    /**
     * Result of getLatestExpiredType; NONE only when no state is EXPIRED.
     */
    private enum LicStateType {
        RESYNC_GRACE, MODIFY_GRACE, EXPIRY_GRACE, TRIAL, LICENSED, NONE
    }

    /**
     * Reads the computer name through a CIM query and returns the second output line, trimmed. A
     * non-zero exit code or fewer than two lines logs the full output joined with CRLF. An
     * IOException is logged with its stack trace. Both failures give null.
     */
    public static String getComputerNamePowershell() {
        String command = "(Get-CimInstance -ClassName Win32_ComputerSystem).Name";
        try {
            ScriptResult nameCommandResult = PowershellUtil.runPowershellScript(command);
            if (nameCommandResult.getExitCode() == 0 && nameCommandResult.getOutput() != null && nameCommandResult.getOutput().size() >= 2) {
                return nameCommandResult.getOutput().get(1).trim();
            } else {
                log.error(ERROR_GETTING + "computer name powershell, unexpected output " + nameCommandResult.getOutput().stream().collect(Collectors.joining("\r\n")));
            }
        } catch (IOException e) {
            log.error(ERROR_GETTING + "computer name powershell " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * wmic variant of the computer-name lookup; getWmic expects the exact header line "Name"
     * before the value.
     */
    public static String getComputerNameWmic() {
        return getWmic("Name", "wmic", "computersystem", "get", "name");
    }

    /**
     * Same handling as getComputerNamePowershell, but the query goes through Get-WmiObject.
     */
    public static String getComputerNamePowershellLegacy() {
        String command = "(Get-WmiObject -Class Win32_ComputerSystem).Name";
        try {
            ScriptResult nameCommandResult = PowershellUtil.runPowershellScript(command);
            if (nameCommandResult.getExitCode() == 0 && nameCommandResult.getOutput() != null && nameCommandResult.getOutput().size() >= 2) {
                return nameCommandResult.getOutput().get(1).trim();
            } else {
                log.error(ERROR_GETTING + "computer name powershell legacy, unexpected output " + nameCommandResult.getOutput().stream().collect(Collectors.joining("\r\n")));
            }
        } catch (IOException e) {
            log.error(ERROR_GETTING + "computer name powershell legacy " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same shape as the computer-name reader, returning the BIOS serial from the second output
     * line, trimmed.
     */
    public static String getBiosSerialPowershell() {
        String command = "(Get-CimInstance -ClassName Win32_BIOS).SerialNumber";
        try {
            ScriptResult nameCommandResult = PowershellUtil.runPowershellScript(command);
            if (nameCommandResult.getExitCode() == 0 && nameCommandResult.getOutput() != null && nameCommandResult.getOutput().size() >= 2) {
                return nameCommandResult.getOutput().get(1).trim();
            } else {
                log.error(ERROR_GETTING + "bios serial powershell, unexpected output " + nameCommandResult.getOutput().stream().collect(Collectors.joining("\r\n")));
            }
        } catch (IOException e) {
            log.error(ERROR_GETTING + "bios serial powershell " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * wmic variant of the serial lookup; the header to match is "SerialNumber", although the
     * command word is lowercase.
     */
    public static String getBiosSerialWmic() {
        return getWmic("SerialNumber", "wmic", "bios", "get", "serialnumber");
    }

    /**
     * Unlike the other readers, this one keeps every output line, including the first, and returns
     * them all as a JSON array string. For example, lines a and b become ["a","b"]. Jackson's
     * JsonProcessingException is an IOException, so a serialisation error lands in the same catch
     * and gives null.
     */
    public static String getOemStringPowershell() {
        String command = "(Get-CimInstance -ClassName Win32_ComputerSystem).OEMStringArray";
        try {
            ScriptResult nameCommandResult = PowershellUtil.runPowershellScript(command);
            if (nameCommandResult.getExitCode() == 0 && nameCommandResult.getOutput() != null && nameCommandResult.getOutput().size() >= 2) {
                ObjectMapper mapper = new ObjectMapper();
                return mapper.writeValueAsString(nameCommandResult.getOutput());
            } else {
                log.error(ERROR_GETTING + "oem string powershell, unexpected output " + nameCommandResult.getOutput().stream().collect(Collectors.joining("\r\n")));
            }
        } catch (IOException e) {
            log.error(ERROR_GETTING + "oem string powershell " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * The first output line must read exactly OEMStringArray for getWmic to accept the output.
     */
    public static String getOemStringWmic() {
        return getWmic("OEMStringArray", "wmic", "computersystem", "get", "OEMStringArray");
    }

    /**
     * Runs the command given in args with the platform default charset. It requires exit code 0, a
     * first line equal to header after trimming, and at least two lines. The header is passed
     * separately from the command words because the match is exact and case-sensitive. Any failure
     * is logged and returns null.
     */
    private static String getWmic(String header, String... args) {
        try {
            ScriptResult nameCommandResult = ExecUtil.executeWithResult(Charset.defaultCharset(), true, args);
            if (nameCommandResult.getExitCode() == 0 && nameCommandResult.getOutput() != null && nameCommandResult.getOutput().get(0).trim().equals(header) && nameCommandResult.getOutput().size() >= 2) {
                // Skips lines starting with header and blank lines, then trims the first one left.
                // Output "Name", "", "HOST1  " gives "HOST1". If only header and blank lines
                // remain, the full output is logged.
                Optional<String> resultStringOpt = nameCommandResult.getOutput().stream().filter(line -> !line.startsWith(header) && !line.isBlank()).findFirst();
                if (resultStringOpt.isPresent()) {
                    return resultStringOpt.get().trim();
                } else {
                    log.error(ERROR_GETTING + header + " wmic, unexpected output " + nameCommandResult.getOutput().stream().collect(Collectors.joining("\r\n")));
                }
            } else {
                log.error(ERROR_GETTING + header + " wmic, unexpected output " + nameCommandResult.getOutput().stream().collect(Collectors.joining("\r\n")));
            }
        } catch (IOException e) {
            log.error(ERROR_GETTING + header + " wmic " + e.getMessage(), e);
        }
        return null;
    }
}
