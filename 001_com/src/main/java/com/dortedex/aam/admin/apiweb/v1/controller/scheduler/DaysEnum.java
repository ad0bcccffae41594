/*
 * Days of the week, each mapped to a distinct power-of-two code from 1 (MONDAY) to 64 (SUNDAY).
 * withCode turns a code back into a day and raises an error response for any other value.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;

import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.common.spring.web.error.AxisErrorException;

public enum DaysEnum {

    MONDAY(1), TUESDAY(2), WEDNESDAY(4), THURSDAY(8), FRIDAY(16), SATURDAY(32), SUNDAY(64);

    private int code;

    DaysEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Matches only a single day's code. A combined value such as 3 (MONDAY plus TUESDAY) finds no
     * constant and throws, with status 500 and the code passed as the error argument.
     */
    public static DaysEnum withCode(int code) {
        for (DaysEnum tmp : DaysEnum.values()) {
            if (tmp.code == code) {
                return tmp;
            }
        }
        throw new AxisErrorException(prepareAxisErrorResponse(ServerExceptionCodes.DAY_CODE_NOT_FOUND, INTERNAL_SERVER_ERROR.value(), code));
    }

}
