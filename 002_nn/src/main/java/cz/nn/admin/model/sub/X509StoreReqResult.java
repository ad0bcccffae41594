/*
 * Adds to the engine's result row an enum view of the result code, so callers can compare against
 * constants instead of numbers.
 */
package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.X509StoreReqResultBase;
import cz.nn.common.enums.X509EStoreResult;
import cz.nn.common.persistence.enums.EnumConverterBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The engine's answer to a certificate store request.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class X509StoreReqResult extends X509StoreReqResultBase {

    public X509EStoreResult getResultEnum() {
        return new EnumConverterBase<>(X509EStoreResult.class).convertToEntityAttribute(result);
    }
}
