package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamColourBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_colour with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamColour extends AamColourBase {
}
