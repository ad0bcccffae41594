/*
 * Contract for exception records tied to a template and a zone. In the joined lookup, a null zone
 * id widens the search to every zone of the template.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTmplZoneException;

import java.util.List;

public interface AamTmplZoneExceptionDao {

    void save(AamTmplZoneException aamTmplZoneException);

    List<AamTmplZoneException> getByTemplateAndZone(long templateId, long zoneId);

    List<AamTmplZoneException> getByTemplateAndZoneJoined(long templateId, Long zoneId);

    void delete(Long id);

}
