/*
 * Bean of the aam_audio_profile columns with Lombok accessors.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_audio_profile: an audio profile a source can use; codec is a MediaEAudioCoding code.
 */
@Getter
@Setter
@ToString
public class AamAudioProfile {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String name;

    /**
     * Raw code with no enum accessor here.
     */
    protected Integer codec;
}
