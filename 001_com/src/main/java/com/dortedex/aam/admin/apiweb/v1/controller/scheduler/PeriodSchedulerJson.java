/*
 * Carries one recurring schedule definition as a JSON body between the admin web API and its
 * callers, with Swagger annotations describing it for OpenAPI. Every field is a nullable wrapper
 * or enum. Which group of fields matters depends on repeatType, endOnType and the monthly or
 * yearly recurrence type, as the schema descriptions say, and the class itself checks none of
 * these combinations. Lombok supplies the no-argument constructor Jackson needs, accessors for
 * every field, and equality over the schedule fields only.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerEndType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * FieldDefaults makes every field protected rather than private. Equality and hash code cover all
 * fields except the two colour fields at the end.
 */
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PROTECTED)
@NoArgsConstructor
@EqualsAndHashCode
public class PeriodSchedulerJson {

    /**
     * The pattern and the JSR-310 serializer pair write the date as a plain string such as
     * "2021-12-30", not as an array or timestamp, and read it back with the same pattern.
     */
    @Schema(example = "2021-12-30", description = "Date from which the scheduling should start.")
    @JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING)
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    LocalDate startOn;

    @Schema(implementation = DbitfESchedulerEndType.class, example = "END_BY_DATE", description = "Type of end.")
    DbitfESchedulerEndType endOnType;

    /**
     * Uses the same string date format as startOn, so a request sends both dates in one shape.
     */
    @Schema(example = "2022-01-30", description = "Ending date. Populated when endOnType=END_BY_DATE.")
    @JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING)
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    LocalDate endOn;

    /**
     * This field and the other wrapper types below let an absent JSON property stay null, which is
     * distinct from 0 or false, so consumers can tell an unset field from an explicit value.
     */
    @Schema(example = "3", description = "Ending after number of occurences reached. Populated when endOnType=END_BY_OCCURENCIES.")
    Integer maxOccurencies;

    @Schema(implementation = RecureEveryEnum.class, example = "DAY", description = "Method of repetition.")
    RecureEveryEnum repeatType;

    @Schema(implementation = DailyRecurrencesEnum.class, example = "DAYS", description = "Type of repetition for day. Populated when repeatType=DAY.")
    DailyRecurrencesEnum dailyRecurrencesType;

    /**
     * For example, 1 means every day and 3 means every third day.
     */
    @Schema(example = "1", description = "Every how many days (1 is every day). Populated when dailyRecurrencesType=DAYS")
    Integer dayEvery;

    @Schema(example = "", description = "Day in month. Populated when dayInWeek=SPECIFIC_DAY_IN_MONTH or yearlyRecurrenceType=SPECIFIC_DAY_IN_MONTH.")
    Integer dayInMonth;

    @Schema(implementation = DaysEnum.class, example = "SATURDAY", description = "Day in week. Populated when monthlyRecurrenceType=WEEKDAY_IN_MONTH or yearlyRecurrenceType=WEEKDAY_IN_MONTH.")
    DaysEnum dayInWeek;

    @Schema(example = "3", description = "Every how many weeks. Populated when repeatType=WEEK.")
    Integer weekEvery;

    /**
     * The eight day flags form the weekly selection together. With the example values, Monday,
     * Wednesday, Friday and Sunday are selected. How a null flag is treated is left to the
     * consumer.
     */
    @Schema(example = "true", description = "Play on monday. Populated when repeatType=WEEK.")
    Boolean onMon;

    @Schema(example = "false", description = "Play on tuesday. Populated when repeatType=WEEK.")
    Boolean onTue;

    @Schema(example = "true", description = "Play on wednesday. Populated when repeatType=WEEK.")
    Boolean onWed;

    @Schema(example = "false", description = "Play on thursday. Populated when repeatType=WEEK.")
    Boolean onThu;

    @Schema(example = "true", description = "Play on friday. Populated when repeatType=WEEK.")
    Boolean onFri;

    @Schema(example = "false", description = "Play on saturday. Populated when repeatType=WEEK.")
    Boolean onSat;

    @Schema(example = "true", description = "Play on sunday. Populated when repeatType=WEEK.")
    Boolean onSun;

    @Schema(example = "false", description = "Play on holiday. Populated when repeatType=WEEK.")
    Boolean onHol;

    @Schema(implementation = MonthlyRecurrenceEnum.class, example = "WEEKDAY_IN_MONTH", description = "Type of repetition for month. Populated when repeatType=MONTH.")
    MonthlyRecurrenceEnum monthlyRecurrenceType;

    @Schema(example = "2", description = "Every how many months. Populated when repeatType=MONTH.")
    Integer monthEvery;

    /**
     * Kept separate from yearlyWeekInMonth even though both use WeekInMonthEnum, so one object can
     * hold the monthly and yearly choices at the same time.
     */
    @Schema(implementation = WeekInMonthEnum.class, example = "LAST", description = "Which week in month. Populated when monthlyRecurrenceType=WEEKDAY_IN_MONTH.")
    WeekInMonthEnum monthlyWeekInMonth;

    @Schema(implementation = YearlyRecurrenceEnum.class, example = "SPECIFIC_DAY_IN_MONTH", description = "Type of repetition for year. Populated when repeatType=YEAR.")
    YearlyRecurrenceEnum yearlyRecurrenceType;

    @Schema(example = "3", description = "Every how many years. Populated when repeatType=YEAR.")
    Integer yearEvery;

    @Schema(implementation = WeekInMonthEnum.class, example = "WEEK_1", description = "Which week in month. Populated when yearlyRecurrenceType=WEEKDAY_IN_MONTH.")
    WeekInMonthEnum yearlyWeekInMonth;

    @Schema(implementation = MonthsEnum.class, example = "JUNE", description = "Which month. Populated when repeatType=YEAR.")
    MonthsEnum month;

    /**
     * Colour is left out of equals and hashCode, so two schedules that differ only in colour
     * compare equal and hash the same. A HashSet would keep only one of them.
     */
    @EqualsAndHashCode.Exclude
    @Schema(example = "1", description = "Id of color as returned by /webapi/v1/colors")
    Integer colorId;

    /**
     * Also left out of equality. This class keeps no link between colorHex and colorId.
     */
    @EqualsAndHashCode.Exclude
    @Schema(example = "", description = "Hex of color")
    String colorHex;
}
