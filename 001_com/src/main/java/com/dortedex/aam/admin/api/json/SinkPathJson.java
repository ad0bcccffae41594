/*
 * Ties a sink id and its device MAC and name to a zone list; equality compares these four fields
 * only.
 */
package com.dortedex.aam.admin.api.json;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@EqualsAndHashCode
@FieldNameConstants
public class SinkPathJson extends DirtyFieldJson {

    int sinkId;
    String deviceMac;
    String deviceName;
    List<ZoneShortJson> path;
}
