/*
 * Deletes one scheduler row and cleans up the rows that only it kept alive. It removes the
 * exception group once no other scheduler shares it. For prop-type schedulers, it removes the
 * temporary single-item playlist source behind the referenced prop source when the zone source can
 * be dropped. It also removes the scheduler's colour map. The class default is a read-only
 * transaction, so deleteScheduler declares its own writable transaction and is retried on
 * SaveException with attempt count and delay taken from configuration.
 */
package com.dortedex.aam.admin.service.intermediate;

import static com.dortedex.aam.admin.error.SchedulerExceptionCodes.AXIS_AAM_MORE_THAN_ONE_ITEM;
import static com.dortedex.aam.admin.service.ZoneUtil.zoneSourceCanBeDeleted;
import static com.dortedex.aam.admin.util.AamTemporaryUtil.isTemporarySource;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

import com.dortedex.aam.admin.db.model.sub.AamColourMap;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.orm.dao.AamColourMapDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.DbItfExceptionGroupDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerTimesDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.nnmapper.exception.SaveException;

import jakarta.servlet.http.HttpServletResponse;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional(readOnly = true)
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties( { "dbItfSchedulersDao", "aamPlaylistDao", "aamPropSourceDao", "dbItfSchedulerTimesDao", "aamDevSourceDao",
        "aamColourMapDao", "aamPlaylistItemDao", "aamDevAccessoryControlDao", "dbItfExceptionGroupDao", "aamTemporaryDao" }) }))
public class SchedulerIntermediateServiceImpl implements SchedulerIntermediateService {

    private final DbItfSchedulersDao dbItfSchedulersDao;

    private final AamPlaylistDao aamPlaylistDao;

    private final AamPropSourceDao aamPropSourceDao;

    private final DbItfSchedulerTimesDao dbItfSchedulerTimesDao;

    private final AamDevSourceDao aamDevSourceDao;

    private final AamColourMapDao aamColourMapDao;

    private final AamPlaylistItemDao aamPlaylistItemDao;

    private final AamDevAccessoryControlDao aamDevAccessoryControlDao;

    private final DbItfExceptionGroupDao dbItfExceptionGroupDao;

    private final AamTemporaryDao aamTemporaryDao;


    // Each retry reruns the whole body, starting again from loading the scheduler by id, inside a
    // fresh transaction.
    @Override
    @Transactional
    @Retryable(retryFor = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = {
            "retryLogger" })
    public void deleteScheduler(Integer schedulerId) {
        DbItfSchedulers dbItfScheduler = dbItfSchedulersDao.load(schedulerId);
        if (dbItfScheduler.getExceptiongroupid() != null) {
            // The group's schedulers are fetched and the one being deleted is dropped from the
            // list, so the group goes only when this scheduler was its last member; for example, a
            // group holding schedulers 5 and 7 leaves [7] when 5 is deleted, and the group is
            // kept.
            List<DbItfSchedulers> sameGroupSchedulers = dbItfSchedulersDao.getByExceptionGroup(dbItfScheduler.getExceptiongroupid());
            sameGroupSchedulers.removeIf(s -> s.getId().equals(schedulerId));

            if (sameGroupSchedulers.isEmpty()) {
                dbItfExceptionGroupDao.delete(dbItfScheduler.getExceptiongroupid());
            }
        }
        // extid and type are read from the already loaded entity, so they stay usable after the
        // row is deleted on the next line.
        Integer extid = dbItfScheduler.getExtid();
        dbItfSchedulersDao.delete(schedulerId);

        // Only for the two prop scheduler types is extid treated as a prop source id; other types
        // skip source cleanup entirely.
        if (extid != null && (dbItfScheduler.getType() == DbitfESchedulerType.AAM_PROP_SET.getCode()
                || dbItfScheduler.getType() == DbitfESchedulerType.AAM_PROP.getCode())) {
            // The reference check runs after this scheduler has been deleted in the same
            // transaction.
            if (zoneSourceCanBeDeleted(extid, aamDevAccessoryControlDao, dbItfSchedulersDao)) {
                AamPropSource aamPropSource = aamPropSourceDao.findById(extid).orElse(null);
                // A prop source id with no matching row is skipped without error.
                if (aamPropSource != null) {
                    Integer sourceId = aamPropSource.getSourceid();
                    deleteBySourceId(sourceId);
                }
            }
        }

        // The colour map is looked up by scheduler id; when none exists nothing is deleted.
        Optional<AamColourMap> aamColourMap = aamColourMapDao.getSchedulerColorMap(schedulerId);
        aamColourMap.ifPresent(colourMap -> aamColourMapDao.delete(colourMap.getId()));
    }

    // A null source id or a non-temporary source leaves everything untouched. An empty playlist
    // returns early. More than one item raises an error carrying HTTP 503 and the playlist id.
    // Exactly one item leads to deleting the playlist, that item and then the dev source, in that
    // order.
    private void deleteBySourceId(Integer sourceId) {
        if (sourceId != null) {
            AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
            if (isTemporarySource(aamDevSource, aamTemporaryDao)) {
                List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());
                if (items == null || items.isEmpty()) {
                    return;
                }
                if (items.size() != 1) {
                    throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_MORE_THAN_ONE_ITEM,
                            HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            aamDevSource.getPropid()));
                }
                aamPlaylistDao.delete(aamDevSource.getPropid());
                aamPlaylistItemDao.deleteItem(items.get(0).getId());
                aamDevSourceDao.deleteAamDevSource(sourceId);
            }
        }

    }
}
