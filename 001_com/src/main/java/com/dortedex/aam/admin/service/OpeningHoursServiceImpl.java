/*
 * Reads and writes a weekly opening-hours schedule attached either to the private leader site's
 * property or to a content zone's property. Update methods load the stored schedule by property
 * id, or start a new one, and apply only the day fields marked dirty in the JSON onto its per-day
 * items. They then stamp the owner id and scheduler type and save, retrying on SaveException. Read
 * methods turn the stored items back into per-day open and close times and add the global first
 * weekday. Each day is stored as a start hour, a start minute and a length in minutes, not as an
 * end time.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.site.OpeningHoursDayJson;
import com.dortedex.aam.admin.apiweb.v1.controller.site.OpeningHoursJson;
import com.dortedex.aam.admin.db.model.sub.AamGlobalProp;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfOpeningHours;
import com.dortedex.aam.admin.db.model.sub.DbItfOpeningHoursItems;
import com.dortedex.aam.admin.orm.dao.AamGlobalPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfOpeningHoursDao;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerDay;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.SaveException;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OpeningHoursServiceImpl implements OpeningHoursService {

    private final DbItfOpeningHoursDao dbItfOpeningHoursDao;
    private final AamSiteDao aamSiteDao;
    private final AamZoneDao aamZoneDao;
    private final AamGlobalPropDao aamGlobalPropDao;

    public OpeningHoursServiceImpl(DbItfOpeningHoursDao dbItfOpeningHoursDao, AamSiteDao aamSiteDao, AamZoneDao aamZoneDao, AamGlobalPropDao aamGlobalPropDao) {
        this.dbItfOpeningHoursDao = dbItfOpeningHoursDao;
        this.aamSiteDao = aamSiteDao;
        this.aamZoneDao = aamZoneDao;
        this.aamGlobalPropDao = aamGlobalPropDao;
    }

    /**
     * Starts from an empty item and fills it through updateDay, so new and existing items are
     * mapped the same way.
     */
    private DbItfOpeningHoursItems createDay(DbitfESchedulerDay day, LocalTime start, LocalTime end, Boolean active) {
        DbItfOpeningHoursItems dbItfOpeningHoursItems = new DbItfOpeningHoursItems();
        return updateDay(dbItfOpeningHoursItems, day, start, end, active);
    }

    /**
     * Overwrites the item's day mask with this single day's code, even when the item was matched
     * through a mask covering several days.
     */
    private DbItfOpeningHoursItems updateDay(DbItfOpeningHoursItems dbItfOpeningHoursItems, DbitfESchedulerDay day, LocalTime start, LocalTime end, Boolean active) {
        dbItfOpeningHoursItems.setDaymask(day.getCode());
        dbItfOpeningHoursItems.setTimehourstart(start.getHour());
        dbItfOpeningHoursItems.setTimeminstart(start.getMinute());
        // MINUTES.between gives close minus open within one day and goes negative when closing
        // time is past midnight.
        long minutes = ChronoUnit.MINUTES.between(start, end);
        // A negative span wraps to the next day: 22:00 to 02:00 gives -1200 + 1440 = 240. Open and
        // close both at 00:00 means a full day: 0 becomes 1440. Equal times at any other hour,
        // such as 08:00 to 08:00, keep a length of 0.
        if (minutes < 0 || minutes == 0 && start.getHour() == 0 && start.getMinute() == 0) {
            minutes += 24 * 60;
        }
        dbItfOpeningHoursItems.setLength((int) minutes);
        // A null active flag is stored as inactive.
        dbItfOpeningHoursItems.setActive(Boolean.TRUE.equals(active));
        return dbItfOpeningHoursItems;
    }

    /**
     * Days not marked dirty are left untouched, so a partial JSON changes only the days it names.
     */
    private void remapDays(List<DbItfOpeningHoursItems> items, OpeningHoursJson openHoursJson) {
        if (openHoursJson.isDirtyField("monday")) remapDay(items, DbitfESchedulerDay.MONDAY, openHoursJson.getMonday());
        if (openHoursJson.isDirtyField("tuesday")) remapDay(items, DbitfESchedulerDay.TUESDAY, openHoursJson.getTuesday());
        if (openHoursJson.isDirtyField("wednesday")) remapDay(items, DbitfESchedulerDay.WEDNESDAY, openHoursJson.getWednesday());
        if (openHoursJson.isDirtyField("thursday")) remapDay(items, DbitfESchedulerDay.THURSDAY, openHoursJson.getThursday());
        if (openHoursJson.isDirtyField("friday")) remapDay(items, DbitfESchedulerDay.FRIDAY, openHoursJson.getFriday());
        if (openHoursJson.isDirtyField("saturday")) remapDay(items, DbitfESchedulerDay.SATURDAY, openHoursJson.getSaturday());
        if (openHoursJson.isDirtyField("sunday")) remapDay(items, DbitfESchedulerDay.SUNDAY, openHoursJson.getSunday());

    }

    /**
     * Applies one day's JSON to the first stored item whose mask covers that day, either updating
     * that item or appending a new one.
     */
    private void remapDay(List<DbItfOpeningHoursItems> items, DbitfESchedulerDay day, OpeningHoursDayJson openHoursDayJson) {
        DbItfOpeningHoursItems item = findDay(items, day);

        // A missing day object or open time only deactivates an existing item; the item is kept
        // and nothing is created.
        if (openHoursDayJson == null || openHoursDayJson.getOpen() == null) {
            if (item != null) {
                item.setActive(false);
            }
            return;
        }
        if (item != null) {
            updateDay(item, day, openHoursDayJson.getOpen(), openHoursDayJson.getClose(), openHoursDayJson.getActive());
        } else {
            items.add(createDay(day, openHoursDayJson.getOpen(), openHoursDayJson.getClose(), openHoursDayJson.getActive()));
        }
    }

    /**
     * Day codes are tested as bits of the item's mask, and the first item with an overlapping bit
     * is returned; null means the day has no item yet.
     */
    private static DbItfOpeningHoursItems findDay(List<DbItfOpeningHoursItems> items, DbitfESchedulerDay day) {
        for (DbItfOpeningHoursItems dbItfOpeningHoursItems : items) {
            if ((dbItfOpeningHoursItems.getDaymask() & day.getCode()) > 0) {
                return dbItfOpeningHoursItems;
            }
        }
        return null;
    }

    /**
     * An item whose mask covers several days fills each of those days. When two items cover the
     * same day, the later one in the list overwrites the earlier one, because the existing day
     * object is reused. Days without any item stay null in the JSON.
     */
    private void remapDaysToJson(List<DbItfOpeningHoursItems> dbItfOpeningHoursItems, OpeningHoursJson openingHoursJson) {
        for (DbItfOpeningHoursItems dbItfOpeningHoursItem : dbItfOpeningHoursItems) {
            if ((dbItfOpeningHoursItem.getDaymask() & DbitfESchedulerDay.MONDAY.getCode()) > 0) {
                openingHoursJson.setMonday(remapDayToJson(openingHoursJson.getMonday(), dbItfOpeningHoursItem));
            }
            if ((dbItfOpeningHoursItem.getDaymask() & DbitfESchedulerDay.TUESDAY.getCode()) > 0) {
                openingHoursJson.setTuesday(remapDayToJson(openingHoursJson.getTuesday(), dbItfOpeningHoursItem));
            }
            if ((dbItfOpeningHoursItem.getDaymask() & DbitfESchedulerDay.WEDNESDAY.getCode()) > 0) {
                openingHoursJson.setWednesday(remapDayToJson(openingHoursJson.getWednesday(), dbItfOpeningHoursItem));
            }
            if ((dbItfOpeningHoursItem.getDaymask() & DbitfESchedulerDay.THURSDAY.getCode()) > 0) {
                openingHoursJson.setThursday(remapDayToJson(openingHoursJson.getThursday(), dbItfOpeningHoursItem));
            }
            if ((dbItfOpeningHoursItem.getDaymask() & DbitfESchedulerDay.FRIDAY.getCode()) > 0) {
                openingHoursJson.setFriday(remapDayToJson(openingHoursJson.getFriday(), dbItfOpeningHoursItem));
            }
            if ((dbItfOpeningHoursItem.getDaymask() & DbitfESchedulerDay.SATURDAY.getCode()) > 0) {
                openingHoursJson.setSaturday(remapDayToJson(openingHoursJson.getSaturday(), dbItfOpeningHoursItem));
            }
            if ((dbItfOpeningHoursItem.getDaymask() & DbitfESchedulerDay.SUNDAY.getCode()) > 0) {
                openingHoursJson.setSunday(remapDayToJson(openingHoursJson.getSunday(), dbItfOpeningHoursItem));
            }
        }
    }

    /**
     * Close time is open time plus length and wraps past midnight. An open time of 22:00 with a
     * length of 240 gives a close of 02:00. A length of 1440 gives a close equal to the open time.
     */
    private OpeningHoursDayJson remapDayToJson(OpeningHoursDayJson openingHoursDayJson, DbItfOpeningHoursItems dbItfOpeningHoursItem) {
        if (openingHoursDayJson == null) {
            openingHoursDayJson = new OpeningHoursDayJson();
        }
        LocalTime start = LocalTime.of(dbItfOpeningHoursItem.getTimehourstart(), dbItfOpeningHoursItem.getTimeminstart());
        openingHoursDayJson.setOpen(start);
        openingHoursDayJson.setClose(start.plusMinutes(dbItfOpeningHoursItem.getLength()));
        openingHoursDayJson.setActive(Boolean.TRUE.equals(dbItfOpeningHoursItem.getActive()));
        return openingHoursDayJson;
    }

    /**
     * Spring Retry reruns the whole method on SaveException, using the attempt count and delay
     * from configuration and reporting through the retryLogger bean. Each attempt therefore
     * reloads the record before applying the JSON again.
     */
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void updateOpeningHoursForSite(OpeningHoursJson openingHoursJson) {
        // The site variant always targets the private leader site's property.
        AamSite privateLeaderSite = aamSiteDao.getPrivateLeaderSite();
        Optional<DbItfOpeningHours> dbItfOpeningHoursOpt = dbItfOpeningHoursDao.getForProp(privateLeaderSite.getAamProp().getId());
        DbItfOpeningHours dbItfOpeningHours = dbItfOpeningHoursOpt.orElseGet(DbItfOpeningHours::new);

        remapDays(dbItfOpeningHours.getItems(), openingHoursJson);

        // Owner id and type are set on every save so a newly created record is linked to its
        // property.
        dbItfOpeningHours.setExtid(privateLeaderSite.getAamProp().getId());
        dbItfOpeningHours.setType(DbitfESchedulerType.AAM_PROP.getCode());

        // The name changes only when the JSON marks it dirty, so an absent name keeps the stored
        // one.
        if (openingHoursJson.isDirtyField("name")) dbItfOpeningHours.setName(openingHoursJson.getName());

        dbItfOpeningHoursDao.save(dbItfOpeningHours);
    }

    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void updateOpeningHoursForZone(int zoneId, OpeningHoursJson openingHoursJson) {
        AamZone aamZone = aamZoneDao.getAamZone(zoneId);
        // Only content zones may be given opening hours. The read and delete methods do not apply
        // this check.
        if (aamZone.getTypeEnum() != NetspkEAamZoneType.CONTENT) {
            throw new IllegalArgumentException("Zone " + zoneId + " found but it's not a content zone");
        }

        Optional<DbItfOpeningHours> dbItfOpeningHoursOpt = dbItfOpeningHoursDao.getForProp(aamZone.getAamProp().getId());
        DbItfOpeningHours dbItfOpeningHours = dbItfOpeningHoursOpt.orElseGet(DbItfOpeningHours::new);

        remapDays(dbItfOpeningHours.getItems(), openingHoursJson);

        dbItfOpeningHours.setExtid(aamZone.getAamProp().getId());
        dbItfOpeningHours.setType(DbitfESchedulerType.AAM_PROP.getCode());

        if (openingHoursJson.isDirtyField("name")) dbItfOpeningHours.setName(openingHoursJson.getName());

        dbItfOpeningHoursDao.save(dbItfOpeningHours);
    }

    @Override
    public OpeningHoursJson getOpeningHoursForSite() {
        AamSite privateLeaderSite = aamSiteDao.getPrivateLeaderSite();
        Optional<DbItfOpeningHours> dbItfOpeningHoursOpt = dbItfOpeningHoursDao.getForProp(privateLeaderSite.getAamProp().getId());

        return getOpeningHoursJson(dbItfOpeningHoursOpt);
    }

    @Override
    public OpeningHoursJson getOpeningHoursForZone(int zoneId) {
        AamZone aamZone = aamZoneDao.getAamZone(zoneId);

        Optional<DbItfOpeningHours> dbItfOpeningHoursOpt = dbItfOpeningHoursDao.getForProp(aamZone.getAamProp().getId());

        return getOpeningHoursJson(dbItfOpeningHoursOpt);
    }

    /**
     * With no stored record, the result carries a null name and no day entries, but still gets the
     * starting day.
     */
    private OpeningHoursJson getOpeningHoursJson(Optional<DbItfOpeningHours> dbItfOpeningHoursOpt) {
        DbItfOpeningHours dbItfOpeningHours = dbItfOpeningHoursOpt.orElseGet(() -> {
            DbItfOpeningHours dbItfOpeningHours1 = new DbItfOpeningHours();
            dbItfOpeningHours1.setItems(new ArrayList<>());
            return dbItfOpeningHours1;
        });

        OpeningHoursJson openingHoursJson = new OpeningHoursJson();
        openingHoursJson.setName(dbItfOpeningHours.getName());

        remapDaysToJson(dbItfOpeningHours.getItems(), openingHoursJson);

        AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
        // The starting weekday comes from the global properties, not from the schedule record.
        openingHoursJson.setStartingDay(aamGlobalProp.getFirstweekday());

        return openingHoursJson;
    }

    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void deleteOpeningHoursForZone(Integer zoneId) {
        // Deleting a zone with no stored schedule does nothing and raises no error.
        AamZone aamZone = aamZoneDao.getAamZone(zoneId);
        Optional<DbItfOpeningHours> dbItfOpeningHoursOpt = dbItfOpeningHoursDao.getForProp(aamZone.getAamProp().getId());
        dbItfOpeningHoursOpt.ifPresent(dbItfOpeningHoursDao::delete);
    }
}
