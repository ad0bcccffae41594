package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.LicSystemDescriptionBase;

/**
 * This class represents a license information
 */

public class LicSystemDescription extends LicSystemDescriptionBase {

}
