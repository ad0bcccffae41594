package com.dortedex.aam.admin.db.model.sub;

/**
 * Společné rozhraní entit se session zdroje, např. {@link AamSession}.
 */
public interface AamSessionCommon
{
    Integer getResultType();

    Integer getResultId();

    /**
     * Declared as Object so each implementation may return its own status enum type.
     */
    Object getStatusEnum();

    Integer getId();

    Integer getSourceid();

    public AamDevSource getAamDevSource();
}
