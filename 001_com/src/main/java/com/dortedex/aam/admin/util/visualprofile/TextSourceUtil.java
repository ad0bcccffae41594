/*
 * Persists optional custom text as a sentence-type text source and reads it back. Callers pass in
 * the DAO used for saving, and a null text or a null source yields null in both directions.
 */
package com.dortedex.aam.admin.util.visualprofile;

import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.orm.dao.AamTextSourceDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamTextSourceType;

public class TextSourceUtil {

  private TextSourceUtil() {
    throw new IllegalStateException("Utility class");
  }

  public static AamTextSource createTextSource(final String text, final AamTextSourceDao aamTextSourceDao) {
    AamTextSource aamTextSource = null;

    if (text != null) {
      aamTextSource = new AamTextSource();
      aamTextSource.setTypeEnum(NetspkEAamTextSourceType.SENTENCE);
      // An empty string is stored as a null sentence, and getCustomText maps that null back to "",
      // so "" round-trips.
      aamTextSource.setSentence(text.isEmpty() ? null : text);
      aamTextSourceDao.save(aamTextSource);
    }

    return aamTextSource;
  }

  public static String getCustomText(final AamTextSource aamTextSource) {
    String customText = null;

    if (aamTextSource != null) {
      customText = "";

      if (aamTextSource.getSentence() != null) {
        customText = aamTextSource.getSentence();
      }
    }

    return customText;
  }
}
