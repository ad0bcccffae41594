/*
 * Describes each device type as a fixed table row: an int code, an arch string, three more strings
 * and twelve ints, all read through Lombok getters such as getArch() or getSled(). The Lombok
 * all-args constructor takes its arguments in field declaration order, so each row's seventeen
 * values map by position onto the fields below. Inserting or reordering a field therefore shifts
 * the meaning of every row. Codes run 0 to 32 in declaration order, so code equals ordinal().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamDevType implements HasCode {
    UNKNOWN(0, "WIN64", "", "", "", 0, 0, 0, -12, 75, 1, 0, 0, 13, 3, 0, 0),
    /**
     * Positional mapping for this row: code 1, then arch, mn, tn and fn, then inputNumber 1,
     * inputTypes 4, inputCaps 0, inputGmin -12, inputGmax 75, outputNumber 1, outputCaps 6,
     * displayNumber 0, power 13, poe 3, aled 0, sled 0.
     */
    C1004_E(1, "MIPSISA32R2EL", "C1004-E", "C1004-E", "Cabinet Speaker", 1, 4, 0, -12, 75, 1, 6, 0, 13, 3, 0, 0),
    C2005(2, "MIPSISA32R2EL", "C2005", "C2005", "Ceiling Speaker", 1, 4, 0, -12, 75, 1, 6, 0, 13, 3, 0, 0),
    C3003_E(3, "MIPSISA32R2EL", "C3003-E", "C3003-E", "Horn Speaker", 1, 4, 0, -12, 75, 1, 2, 0, 13, 3, 0, 0),
    C8033(4, "MIPSISA32R2EL", "C8033", "C8033", "Audio Bridge", 1, 3, 0, -12, 75, 1, 2, 0, 4, 3, 0, 0),
    C8210(5, "ARMV7HF", "C8210", "C8210", "Audio Bridge", 1, 3, 6, -12, 75, 1, 6, 0, 13, 3, 0, 0),
    SHAUN(6, "ARMV7HF", "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0),
    C1310_E(7, "ARMV7HF", "C1310-E", "C1310-E", "Horn Speaker", 1, 4, 6, -12, 75, 1, 6, 0, 13, 3, 0, 0),
    C1410(8, "ARMV7HF", "C1410", "C1410", "Mini Speaker", 1, 4, 6, -12, 75, 1, 6, 0, 13, 3, 7, 0),
    SIP_MIC(9, "LIN64", "SIPMIC", "SIPMIC", "", 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0),
    APP(10, "WIN64", "APP", "APP", "", 0, 0, 0, 0, 0, 1, 0, 0, 13, 0, 0, 0),
    C1210_E(11, "ARMV7HF", "C1210-E", "C1210-E", "Ceiling Speaker", 1, 7, 6, -12, 75, 1, 6, 0, 13, 3, 127, 0),
    C1211_E(12, "ARMV7HF", "C1211-E", "C1211-E", "Ceiling Speaker", 1, 7, 6, -12, 75, 1, 6, 0, 13, 3, 127, 0),
    D3110(13, "ARMV7HF", "D3110", "D3110", "Connectivity Hub", 2, 248, 256, -12, 75, 1, 0, 0, 13, 3, 0, 0),
    C8110(14, "ARMV7HF", "C8110", "C8110", "Audio Bridge", 1, 11, 6, -12, 75, 1, 2, 0, 2, 3, 0, 0),
    C1510(15, "ARMV7HF", "C1510", "C1510", "Pendant Speaker", 1, 7, 6, -12, 75, 1, 6, 0, 13, 3, 127, 0),
    C1511(16, "ARMV7HF", "C1511", "C1511", "Pendant Speaker", 1, 7, 6, -12, 75, 1, 6, 0, 13, 3, 127, 0),
    C1610_VE(17, "ARMV7HF", "C1610-VE", "C1610-VE", "Sound Projector", 1, 7, 6, -12, 75, 1, 6, 0, 13, 3, 127, 0),
    C1110_E(18, "CORTEXA53CRYPT", "C1110-E", "C1110-E", "Cabinet Speaker", 1, 15, 6, -12, 75, 1, 6, 0, 13, 3, 127, 0),
    C1111_E(19, "CORTEXA53CRYPT", "C1111-E", "C1111-E", "Cabinet Speaker", 1, 15, 6, -12, 75, 1, 6, 0, 13, 3, 127, 0),
    /**
     * In every row, tn is mn with spaces replaced by hyphens, so here "Mk II" becomes "Mk-II";
     * where mn has no spaces the two are identical.
     */
    C1310_E_MK_II(20, "CORTEXA53CRYPT", "C1310-E Mk II", "C1310-E-Mk-II", "Horn Speaker", 1, 4, 6, -12, 75, 1, 6, 0, 13, 3, 0, 0),
    C1410_MK_II(21, "CORTEXA53CRYPT", "C1410 Mk II", "C1410-Mk-II", "Mini Speaker", 1, 4, 6, -12, 75, 1, 6, 0, 13, 3, 127, 0),
    Q9307_LV(22, "CORTEXA53CRYPT", "Q9307-LV", "Q9307-LV", "Dome Camera", 1, 4, 0, -12, 75, 1, 0, 0, 26, 3, 3, 0),
    XC1311(23, "CORTEXA53CRYPT", "XC1311", "XC1311", "Explosion-Protected Horn Speaker", 1, 4, 4, -12, 75, 1, 0, 0, 13, 6, 0, 0),
    C6110(24, "CORTEXA53CRYPT", "C6110", "C6110", "Paging Console", 1, 4, 0, -12, 75, 1, 0, 0, 13, 3, 0, 0),
    D3110_MK_II(25, "CORTEXA53CRYPT", "D3110 Mk II", "D3110-Mk-II", "Connectivity Hub", 2, 248, 256, -12, 75, 1, 0, 0, 9, 3, 0, 0),
    /**
     * Rows with inputNumber 0 (codes 0, 6, 9, 10, 26 and 31) also have inputTypes 0, and every
     * other row has both values nonzero.
     */
    D4100_VE_MK_II(26, "CORTEXA53CRYPT", "D4100-VE Mk II", "D4100-VE-Mk-II", "Strobe Siren", 0, 0, 0, -12, 75, 0, 0, 0, 23, 3, 0, 327),
    D4200_VE(27, "CORTEXA53CRYPT", "D4200-VE", "D4200-VE", "Strobe Speaker", 1, 15, 4, -12, 75, 1, 6, 0, 26, 3, 127, 511),
    C1710(28, "CORTEXA53CRYPT", "C1710", "C1710", "Display Speaker", 1, 15, 2, -12, 75, 1, 6, 1, 30, 6, 127, 127),
    Q9227_SLV(29, "CORTEXA53CRYPT", "Q9227-SLV", "Q9227-SLV", "Network Camera", 1, 4, 256, -12, 40, 1, 16, 0, 13, 3, 0, 0),
    C1720(30, "CORTEXA53CRYPT", "C1720", "C1720", "Display Speaker", 1, 15, 6, -12, 75, 1, 6, 1, 30, 6, 127, 127),
    D4100_E(31, "ARMV7HF", "D4100-E", "D4100-E", "Strobe Siren", 0, 0, 0, -12, 75, 0, 0, 0, 13, 3, 0, 327),
    /**
     * Across all rows, inputGmin is at most inputGmax; this row alone uses -10 as the lower value,
     * and it and code 29 use 40 as the upper.
     */
    D6310(32, "CORTEXA53CRYPT", "D6310", "D6310", "Air Quality Sensor", 1, 4, 0, -10, 40, 1, 16, 0, 13, 3, 15, 0);

    private final int code;
    private final String arch;
    /**
     * mn, tn and fn hold empty strings rather than null in the code-0 and code-6 rows; fn is also
     * empty for codes 9 and 10.
     */
    private final String mn;
    private final String tn;
    private final String fn;
    private final int inputNumber;
    private final int inputTypes;
    private final int inputCaps;
    private final int inputGmin;
    private final int inputGmax;
    private final int outputNumber;
    private final int outputCaps;
    private final int displayNumber;
    private final int power;
    private final int poe;
    private final int aled;
    private final int sled;
}
