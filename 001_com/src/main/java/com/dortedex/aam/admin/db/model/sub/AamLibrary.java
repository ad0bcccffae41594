/*
 * Adds to the aam_library columns the library's items, loaded by their libraryid, and an enum view
 * of the inherited category code.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamLibraryBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.nnmapper.Assoc;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_library with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamLibrary extends AamLibraryBase {

    /**
     * fkThere: every aam_library_item row whose libraryid equals this library's id.
     */
    @Assoc(fkThere = "libraryid")
    private List<AamLibraryItem> aamLibraryItems;

    /**
     * Creates a converter on each call and maps the inherited category code to
     * NetspkEAamSourceCategory. There is no enum setter, so category is written as a raw code.
     */
    public NetspkEAamSourceCategory getCategoryEnum() {
        return new EnumConverterBase<>(NetspkEAamSourceCategory.class).convertToEntityAttribute(category);
    }
}
