/*
 * Declares the two reads that feed the dashboard: hint data and general data.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.DashboardDataJson;
import com.dortedex.aam.admin.api.json.DashboardHintJson;

/**
 * Data and hints shown on the dashboard.
 */
public interface DashboardService {

    DashboardHintJson getHints();

    DashboardDataJson getData();
}
