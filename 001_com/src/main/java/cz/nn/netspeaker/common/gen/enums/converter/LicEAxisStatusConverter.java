/*
 * Auto-applied JPA converter for LicEAxisStatus attributes; all conversion work is inherited from
 * EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.LicEAxisStatus;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class LicEAxisStatusConverter extends EnumConverterBase<LicEAxisStatus> {

    public LicEAxisStatusConverter() {
        super(LicEAxisStatus.class);
    }
}
