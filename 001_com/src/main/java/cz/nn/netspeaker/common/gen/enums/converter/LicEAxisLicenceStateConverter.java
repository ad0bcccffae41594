/*
 * JPA converter auto-applied to every LicEAxisLicenceState entity attribute; it adds nothing
 * beyond passing its enum class to EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.LicEAxisLicenceState;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class LicEAxisLicenceStateConverter extends EnumConverterBase<LicEAxisLicenceState> {

    public LicEAxisLicenceStateConverter() {
        super(LicEAxisLicenceState.class);
    }
}
