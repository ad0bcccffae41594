/*
 * Mapped record linking a property to a category, with enable, mute and volume settings and text
 * references for that pair; Lombok supplies the no-argument constructor and accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class AamPropCategoryBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer propid;

    protected Integer categoryid;

    protected Integer enable;

    protected Integer mute;

    protected Integer minvolume;

    protected Integer maxvolume;

    protected Integer volume;

    protected Integer defvolume;

    protected Integer textenable;

    protected Long textprofileid;

    protected Long textsourceid;
}
