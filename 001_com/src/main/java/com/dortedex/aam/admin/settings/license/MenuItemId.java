package com.dortedex.aam.admin.settings.license;

/**
 * Marker interface used to differentiate id classes.
 */
public interface MenuItemId {
}
