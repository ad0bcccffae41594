/*
 * Entity subclass for a scheduler record that declares five associated records (property source,
 * colour map, property set, schedule event and template binding) and enum views of its type and
 * end-type codes. The type is decoded through its dedicated generated converter, and the end type
 * through a generic converter built on each call. Of the two enum views, only the end type has a
 * setter, which stores null for a null enum.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.DbItfSchedulersBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerEndType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.converter.DbitfESchedulerTypeConverter;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString(callSuper = true)
public class DbItfSchedulers extends DbItfSchedulersBase {

    @Assoc(fkHere = "extid=id")
    private AamPropSource aamPropSource;

    @Assoc(fkThere = "objectid=id")
    private AamColourMap colourMap;

    @Assoc(fkHere = "extid=id")
    private AamPropSet aamPropSet;

    @Assoc(fkHere = "id")
    private AamSchedEvent aamSchedEvent;

    @Assoc(fkHere = "id=objectid")
    private AamTmplBind aamTmplBind;

    public DbitfESchedulerType getTypeEnum() {
        return new DbitfESchedulerTypeConverter().convertToEntityAttribute(this.type);
    }

    public DbitfESchedulerEndType getEndtypeEnum() {
        EnumConverterBase<DbitfESchedulerEndType> enumConverterBase = new EnumConverterBase<>(DbitfESchedulerEndType.class);
        return enumConverterBase.convertToEntityAttribute(this.endtype);
    }

    public void setEndtypeEnum(DbitfESchedulerEndType endtype) {
        if (endtype == null) {
            this.endtype = null;
        } else {
            this.endtype = endtype.getCode();
        }
    }
}
