/*
 * Holds one scheduler row: an identity key, a Long exceptiongroupid, an openinghoursid, and
 * integer and boolean settings grouped by the daily, weekly, monthly and yearly field prefixes,
 * plus start and end limits. Jackson reads and writes its three LocalDateTime fields as
 * fixed-pattern strings, and Lombok generates the accessors and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter @ToString
public class DbItfSchedulersBase {

    @Id(type=IdType.IDENTITY)
    protected Integer id;
    protected Long exceptiongroupid;
    protected Integer dayilyrecure;
    /**
     * Boxed Boolean, like negative and started, so null is a third state beside true and false,
     * and unboxing a null value throws NullPointerException.
     */
    protected Boolean enable;
    /**
     * The pattern has no zone and no fractional seconds, so values round-trip as local,
     * second-precision text, and input that carries those extra parts fails to parse.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    protected LocalDateTime enddate;
    protected Integer endoccurencies;
    /**
     * Uses the same string format as enddate.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    protected LocalDateTime endscheduler;
    protected Integer endtype;
    protected Integer externallength;
    protected Integer extid;
    protected Integer generateid;
    protected Integer monthlydayinmonth;
    protected Integer monthlydaymask;
    protected Integer monthlyrecure;
    protected Integer monthlyweekinmonth;
    protected String name;
    protected Boolean negative;
    protected Integer repeattype;
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    protected LocalDateTime startdate;
    protected Boolean started;
    protected Integer type;
    protected Integer weeklydaymask;
    protected Integer weeklyrecure;
    protected Integer yearlydaymask;
    protected Integer yearlydayofmonth;
    protected Integer yearlymonth;
    protected Integer yearlyweekinmonth;
    protected Integer yearlyrecure;
    protected Integer openinghoursid;
}
