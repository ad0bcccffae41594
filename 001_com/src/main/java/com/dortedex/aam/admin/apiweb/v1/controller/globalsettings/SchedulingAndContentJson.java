/*
 * Groups the paging settings and the calendar settings into one JSON body, with Lombok generating
 * the accessors and the field-name constants.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class SchedulingAndContentJson extends DirtyFieldJson
{
    private VoipJson paging;
    private GSCalendarJson calendar;
}
