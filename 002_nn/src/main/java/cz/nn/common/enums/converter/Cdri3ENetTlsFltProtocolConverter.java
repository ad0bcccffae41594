/*
 * autoApply makes the JPA provider use this converter for every Cdri3ENetTlsFltProtocol attribute,
 * so TLS_V1_3 is stored as 8 and 8 reads back as TLS_V1_3.
 */
package cz.nn.common.enums.converter;

import cz.nn.common.enums.Cdri3ENetTlsFltProtocol;
import cz.nn.common.persistence.enums.EnumConverterBase;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class Cdri3ENetTlsFltProtocolConverter extends EnumConverterBase<Cdri3ENetTlsFltProtocol> {

    /**
     * The JPA provider needs this public no-argument constructor to create the converter.
     */
    public Cdri3ENetTlsFltProtocolConverter() {
        super(Cdri3ENetTlsFltProtocol.class);
    }
}
