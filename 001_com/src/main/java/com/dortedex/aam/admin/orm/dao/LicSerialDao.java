/*
 * Contract for reading every licensing serial number row at once.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicSerial;

import java.util.List;

/**
 * Serial number rows of the licensing tables.
 */
public interface LicSerialDao {
    List<LicSerial> getAll();
}
