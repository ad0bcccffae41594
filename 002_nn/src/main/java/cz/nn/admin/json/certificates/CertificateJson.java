/*
 * Carries one stored certificate's descriptive fields to clients, with parentId linking it to its
 * issuer when that issuer is stored too.
 */
package cz.nn.admin.json.certificates;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored certificate as clients see it.
 */
@Getter
@Setter
@ToString
public class CertificateJson {

    private Integer id;

    /**
     * Issuer certificate, when it is stored too.
     */
    private Integer parentId;

    private String subject;

    private String issuer;

    /**
     * Serial number in hexadecimal.
     */
    private String serialNumber;

    /**
     * Validity bounds in UTC.
     */
    private LocalDateTime validFrom;

    /**
     * Upper validity bound, in UTC like validFrom.
     */
    private LocalDateTime validTo;

    /**
     * Primitive, so it reads false unless set.
     */
    private boolean hasPrivateKey;
}
