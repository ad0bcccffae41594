// Part of the engine stand-in (see EngineStandIn): stands in for the engine's scheduler, which
// expands the schedulers that the server stores (db_itf_schedulers with their db_itf_scheduler_times,
// exception items and opening hours) into the dated events of db_itf_scheduler_calendar. The events
// list and its edits (SchedulerServiceImpl), the agenda (AgendaServiceImpl) and the templates
// (TemplateUtil.usedInZones, TemplateScheduleService.createDayExceptionInternal) read these rows.
package com.dortedex.aam.stubs.engine;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the events of every zone scheduler (a prop source or prop set scheduler; template set
 * schedulers only describe a day and play nowhere) in step with its definition, for the dates from
 * {@link #DAYS_BACK} days ago to {@link #DAYS_AHEAD} days ahead:
 * <ul>
 *   <li>The play dates follow the repeat type from the start date (DbitfESchedulerRepeatType: once,
 *   working days, every n days, weekly on the day mask every n weeks, monthly or yearly on a day or
 *   on the n-th (or last) weekday), up to the end (DbitfESchedulerEndType: the end date included,
 *   a number of occurrences, or none). Dates in the scheduler's exception group (one date, or the
 *   day every year) have no event.</li>
 *   <li>Each time row gives one event a day: a specific time at its hour and minute for its length
 *   (an all-day time is 00:00 for 1440 minutes), or a time relative to the opening or closing of
 *   each opening-hours item of the scheduler's opening hours on that weekday, the offsets in minutes
 *   (an end of type SPECIFIC_TIME is open: length 0).</li>
 *   <li>An event is keyed by its time row and start. Missing ones are added (name null: the
 *   scheduler's); events no longer due are removed, except those the user made exceptions of and
 *   deleted events in the series, which mark a date that stays without the event. Events of
 *   removed schedulers and of removed time rows go.</li>
 * </ul>
 * A scheduler is expanded again only when its definition or the day changes.
 */
final class Calendar implements EngineStandIn.Task {

    static final int DAYS_BACK = 7;

    static final int DAYS_AHEAD = 28;

    private static final int AAM_PROP_SOURCE = 0xF0001;

    private static final int AAM_PROP_SET = 0xF0002;

    private static final int NONE = 0;

    private static final int DAILY_WORKING_DAYS = 1;

    private static final int DAILY_EVERY_X_DAY = 2;

    private static final int WEEKLY = 3;

    private static final int MONTHLY_SPECIFIC = 4;

    private static final int MONTHLY_WEEKDAY = 5;

    private static final int YEARLY_SPECIFIC = 6;

    private static final int YEARLY_WEEKDAY = 7;

    private static final int END_BY_OCCURENCIES = 1;

    private static final int END_BY_DATE = 2;

    private static final int SPECIFIC_TIME = 0;

    private static final int RELATIVE_FROM_START = 1;

    private static final int RELATIVE_FROM_END = 2;

    private static final int EVERY_YEAR = 1;

    /**
     * Definition last expanded per scheduler, with the day it was expanded on.
     */
    private final Map<Integer, String> expanded = new HashMap<>();

    /**
     * One event: its time row, start and length in minutes.
     */
    private record Event(int timeId, LocalDateTime start, int length) {
    }

    @Override
    public void runOnce(Db db) throws Exception {
        for (Integer id : db.change("db_itf_scheduler_calendar", Db.DELETE, "delete from db_itf_scheduler_calendar c"
                + " where not exists (select 1 from db_itf_schedulers s where s.id = c.schedulerid)"
                + " returning c.id, row_to_json(c)::text as j")) {
            EngineStandIn.log("event %d removed: its scheduler is gone", id);
        }
        db.commit();
        LocalDate today = LocalDate.now();
        Set<Integer> present = new HashSet<>();
        for (Map<String, Object> scheduler : db.rows("select s.*, md5(concat_ws('|', row(s.enable, s.startdate, s.enddate,"
                + " s.endtype, s.endoccurencies, s.repeattype, s.dayilyrecure, s.weeklyrecure, s.weeklydaymask, s.monthlyrecure,"
                + " s.monthlydayinmonth, s.monthlyweekinmonth, s.monthlydaymask, s.yearlyrecure, s.yearlydayofmonth, s.yearlymonth,"
                + " s.yearlyweekinmonth, s.yearlydaymask, s.exceptiongroupid, s.openinghoursid)::text,"
                + " (select string_agg(row(t.*)::text, ',' order by t.id) from db_itf_scheduler_times t where t.schedulerid = s.id),"
                + " (select string_agg(row(i.*)::text, ',' order by i.id) from db_itf_exception_item i"
                + "  where i.exceptiongroupid = s.exceptiongroupid),"
                + " (select string_agg(row(o.*)::text, ',' order by o.id) from db_itf_opening_hours_items o"
                + "  where o.openinghoursid = s.openinghoursid))) as definition"
                + " from db_itf_schedulers s where s.type in (?, ?) order by s.id", AAM_PROP_SOURCE, AAM_PROP_SET)) {
            int id = ((Number) scheduler.get("id")).intValue();
            present.add(id);
            String definition = today + " " + scheduler.get("definition");
            if (!definition.equals(expanded.get(id))) {
                expand(db, scheduler, today);
                db.commit();
                expanded.put(id, definition);
            }
        }
        expanded.keySet().retainAll(present);
    }

    private void expand(Db db, Map<String, Object> scheduler, LocalDate today) throws Exception {
        int schedulerId = ((Number) scheduler.get("id")).intValue();
        LocalDate from = today.minusDays(DAYS_BACK);
        LocalDate to = today.plusDays(DAYS_AHEAD);
        List<Map<String, Object>> times = db.rows("select * from db_itf_scheduler_times where schedulerid = ? order by id", schedulerId);
        Set<Integer> timeIds = new HashSet<>();
        times.forEach(time -> timeIds.add(((Number) time.get("id")).intValue()));

        Map<String, Event> due = new LinkedHashMap<>();
        if (!Boolean.FALSE.equals(scheduler.get("enable")) && scheduler.get("startdate") != null) {
            List<Map<String, Object>> exceptions = scheduler.get("exceptiongroupid") == null ? List.of()
                    : db.rows("select type, day, month, year from db_itf_exception_item where exceptiongroupid = ?", scheduler.get("exceptiongroupid"));
            List<Map<String, Object>> openingHours = scheduler.get("openinghoursid") == null ? List.of()
                    : db.rows("select daymask, timehourstart, timeminstart, length from db_itf_opening_hours_items"
                    + " where openinghoursid = ? and active is not false order by id", scheduler.get("openinghoursid"));
            for (LocalDate date : playDates(scheduler, to)) {
                if (date.isBefore(from) || isException(date, exceptions)) {
                    continue;
                }
                for (Map<String, Object> time : times) {
                    for (Event event : events(date, time, openingHours)) {
                        due.put(key(event.timeId(), event.start()), event);
                    }
                }
            }
        }

        int added = 0;
        int removed = 0;
        Set<String> stored = new HashSet<>();
        for (Map<String, Object> event : db.rows("select id, timeid, starttime, exception, deleted from db_itf_scheduler_calendar"
                + " where schedulerid = ?", schedulerId)) {
            Integer timeId = Db.integer(event.get("timeid"));
            LocalDateTime start = ((Timestamp) event.get("starttime")).toLocalDateTime();
            String key = key(timeId == null ? -1 : timeId, start);
            boolean inWindow = !start.toLocalDate().isBefore(from) && !start.toLocalDate().isAfter(to);
            boolean keep = timeId != null && timeIds.contains(timeId) && (!inWindow || due.containsKey(key)
                    || Boolean.TRUE.equals(event.get("exception")));
            if (keep) {
                stored.add(key);
            } else {
                db.change("db_itf_scheduler_calendar", Db.DELETE, "delete from db_itf_scheduler_calendar c where c.id = ?"
                        + " returning c.id, row_to_json(c)::text as j", event.get("id"));
                removed++;
            }
        }
        for (Map.Entry<String, Event> entry : due.entrySet()) {
            if (!stored.contains(entry.getKey())) {
                Event event = entry.getValue();
                db.change("db_itf_scheduler_calendar", Db.INSERT, "insert into db_itf_scheduler_calendar as c"
                        + " (schedulerid, timeid, starttime, length) values (?, ?, ?, ?) returning c.id, row_to_json(c)::text as j",
                        schedulerId, event.timeId(), Timestamp.valueOf(event.start()), event.length());
                added++;
            }
        }
        if (added > 0 || removed > 0) {
            EngineStandIn.log("scheduler %d: %d events added, %d removed", schedulerId, added, removed);
        }
    }

    private static String key(int timeId, LocalDateTime start) {
        return timeId + "@" + start;
    }

    /**
     * The scheduler's play dates from its start date up to its end or the last date given.
     */
    private static List<LocalDate> playDates(Map<String, Object> s, LocalDate last) {
        LocalDate start = ((Timestamp) s.get("startdate")).toLocalDateTime().toLocalDate();
        int endType = number(s, "endtype", 0);
        if (endType == END_BY_DATE && s.get("enddate") != null) {
            LocalDate endDate = ((Timestamp) s.get("enddate")).toLocalDateTime().toLocalDate();
            last = endDate.isBefore(last) ? endDate : last;
        }
        int maxCount = endType == END_BY_OCCURENCIES ? number(s, "endoccurencies", 1) : Integer.MAX_VALUE;
        int repeatType = number(s, "repeattype", NONE);
        List<LocalDate> dates = new ArrayList<>();
        if (repeatType == NONE) {
            if (!start.isAfter(last) && maxCount > 0) {
                dates.add(start);
            }
            return dates;
        }
        for (int step = 0; dates.size() < maxCount; step++) {
            List<LocalDate> candidates = occurrences(s, repeatType, start, step);
            if (candidates.isEmpty() || candidates.getFirst().isAfter(last)) {
                break;
            }
            for (LocalDate date : candidates) {
                boolean weekend = repeatType == DAILY_WORKING_DAYS && date.getDayOfWeek().getValue() > 5;
                if (!weekend && !date.isBefore(start) && !date.isAfter(last) && dates.size() < maxCount) {
                    dates.add(date);
                }
            }
        }
        return dates;
    }

    /**
     * The dates of the step-th period of the repetition (a day, a week, a month or a year), in order.
     */
    private static List<LocalDate> occurrences(Map<String, Object> s, int repeatType, LocalDate start, int step) {
        switch (repeatType) {
            case DAILY_WORKING_DAYS -> {
                return List.of(start.plusDays(step));
            }
            case DAILY_EVERY_X_DAY -> {
                return List.of(start.plusDays((long) step * Math.max(1, number(s, "dayilyrecure", 1))));
            }
            case WEEKLY -> {
                LocalDate monday = start.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                        .plusWeeks((long) step * Math.max(1, number(s, "weeklyrecure", 1)));
                int mask = number(s, "weeklydaymask", 0);
                List<LocalDate> days = new ArrayList<>();
                for (int day = 0; day < 7; day++) {
                    if ((mask & (1 << day)) != 0) {
                        days.add(monday.plusDays(day));
                    }
                }
                return days;
            }
            case MONTHLY_SPECIFIC, MONTHLY_WEEKDAY -> {
                LocalDate month = start.withDayOfMonth(1);
                LocalDate first = inMonth(s, repeatType, month);
                if (first.isBefore(start)) {
                    month = month.plusMonths(1);
                }
                return List.of(inMonth(s, repeatType, month.plusMonths((long) step * Math.max(1, number(s, "monthlyrecure", 1)))));
            }
            case YEARLY_SPECIFIC, YEARLY_WEEKDAY -> {
                LocalDate month = start.withMonth(number(s, "yearlymonth", 1)).withDayOfMonth(1);
                if (inMonth(s, repeatType, month).isBefore(start)) {
                    month = month.plusYears(1);
                }
                return List.of(inMonth(s, repeatType, month.plusYears((long) step * Math.max(1, number(s, "yearlyrecure", 1)))));
            }
            default -> {
                return List.of();
            }
        }
    }

    /**
     * The day of the month (the first day of month given) that a monthly or yearly scheduler plays
     * on: a day number (31 or -1 for the last day, a day past the month's end its last day) or the
     * n-th weekday (-1 for the last one).
     */
    private static LocalDate inMonth(Map<String, Object> s, int repeatType, LocalDate month) {
        boolean monthly = repeatType == MONTHLY_SPECIFIC || repeatType == MONTHLY_WEEKDAY;
        if (repeatType == MONTHLY_SPECIFIC || repeatType == YEARLY_SPECIFIC) {
            int day = number(s, monthly ? "monthlydayinmonth" : "yearlydayofmonth", 1);
            return day < 1 || day >= month.lengthOfMonth() ? month.with(TemporalAdjusters.lastDayOfMonth()) : month.withDayOfMonth(day);
        }
        int week = number(s, monthly ? "monthlyweekinmonth" : "yearlyweekinmonth", 1);
        DayOfWeek weekday = DayOfWeek.of(Integer.numberOfTrailingZeros(Math.max(1, number(s, monthly ? "monthlydaymask" : "yearlydaymask", 1))) % 7 + 1);
        return month.with(TemporalAdjusters.dayOfWeekInMonth(week, weekday));
    }

    private static boolean isException(LocalDate date, List<Map<String, Object>> exceptions) {
        for (Map<String, Object> item : exceptions) {
            boolean sameDay = number(item, "day", 0) == date.getDayOfMonth() && number(item, "month", 0) == date.getMonthValue();
            if (sameDay && (number(item, "type", 0) == EVERY_YEAR || number(item, "year", 0) == date.getYear())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The events of one time row on one date.
     */
    private static List<Event> events(LocalDate date, Map<String, Object> time, List<Map<String, Object>> openingHours) {
        int timeId = ((Number) time.get("id")).intValue();
        int startType = number(time, "timeschedstarttype", SPECIFIC_TIME);
        if (startType == SPECIFIC_TIME) {
            LocalDateTime start = date.atTime(number(time, "timehourstart", 0), number(time, "timeminstart", 0));
            return List.of(new Event(timeId, start, Math.max(0, number(time, "length", 0))));
        }
        List<Event> events = new ArrayList<>();
        int dayBit = 1 << (date.getDayOfWeek().getValue() - 1);
        for (Map<String, Object> hours : openingHours) {
            if ((number(hours, "daymask", 0) & dayBit) == 0) {
                continue;
            }
            LocalDateTime opening = date.atTime(number(hours, "timehourstart", 0), number(hours, "timeminstart", 0));
            LocalDateTime closing = opening.plusMinutes(number(hours, "length", 0));
            LocalDateTime start = (startType == RELATIVE_FROM_END ? closing : opening).plusMinutes(number(time, "relativestartoffset", 0));
            int endType = number(time, "timeschedendtype", SPECIFIC_TIME);
            int length;
            if (endType == RELATIVE_FROM_START || endType == RELATIVE_FROM_END) {
                LocalDateTime end = (endType == RELATIVE_FROM_END ? closing : opening).plusMinutes(number(time, "relativeendoffset", 0));
                length = (int) Math.max(0, ChronoUnit.MINUTES.between(start, end));
            } else {
                length = Math.max(0, number(time, "length", 0));
            }
            events.add(new Event(timeId, start, length));
        }
        return events;
    }

    private static int number(Map<String, Object> row, String column, int fallback) {
        Integer value = Db.integer(row.get(column));
        return value == null ? fallback : value;
    }
}
