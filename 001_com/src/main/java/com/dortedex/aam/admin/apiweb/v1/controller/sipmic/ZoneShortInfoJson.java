/*
 * Plain bean for JSON that carries a zone's integer id and its name; either field may be null.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A zone named by id and name.
 */
@Getter
@Setter
@NoArgsConstructor
public class ZoneShortInfoJson {
    private Integer id;
    private String name;
}
