/*
 * Holds an internet stream source's URL, delay and preferred quality, with the streams found for
 * it loaded from rows whose sourceid holds this id. prefquality is stored as a code and read
 * through enum accessors.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.MediaEQuality;
import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of media_net_source: the settings of a NET_SOURCE source (an internet stream): its URL,
 * buffer delay and preferred quality (a MediaEQuality code).
 */
@Getter
@Setter
@ToString
public class MediaNetSource {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String url;

    protected Integer delay;

    protected Integer prefquality;

    /**
     * The streams the engine found at the URL.
     */
    @Assoc(fkThere = "sourceid")
    private List<MediaNetSourceEntry> entries;

    /**
     * Builds a new converter on each call and maps the stored code to MediaEQuality.
     */
    public MediaEQuality getPrefqualityEnum() {
        return new EnumConverterBase<>(MediaEQuality.class).convertToEntityAttribute(prefquality);
    }

    /**
     * Null clears the column; any other value stores the enum's code.
     */
    public void setPrefqualityEnum(MediaEQuality quality) {
        prefquality = quality == null ? null : quality.getCode();
    }
}
