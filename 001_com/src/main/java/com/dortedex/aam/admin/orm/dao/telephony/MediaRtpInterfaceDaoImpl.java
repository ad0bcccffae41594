/*
 * Reads, saves and deletes media RTP interface rows through one mapper relation aliased mri, so
 * every query fragment here must refer to the table by that alias. The lookup by virtual address
 * narrows the rows with a join on net_interface_bind, matching the bind object type and the
 * address type.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpInterface;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class MediaRtpInterfaceDaoImpl implements MediaRtpInterfaceDao {

    private final DSConf dsConf;

    private final Relation<MediaRtpInterface> relation = new Relation<>(MediaRtpInterface.class).withAlias("mri");

    public MediaRtpInterfaceDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<MediaRtpInterface> getAll() {
        return relation.selectMany(dsConf, "order by mri.id");
    }

    @Override
    public Optional<MediaRtpInterface> getMediaRtpInterfaceByVirtaddr(Integer virtaddr, Integer addrTypeId, int bindType) {
        // Several interfaces can match, so ordering by id and taking the first makes the choice
        // stable: the lowest id wins, and no match gives an empty Optional.
        return relation.selectMany(dsConf,
                "join net_interface_bind nib on nib.objectid = mri.id and nib.objecttype = :bindType and nib.addrtypeid = :addrTypeId " +
                        "where mri.virtaddr = :virtaddr order by mri.id",
                Map.of("bindType", bindType, "addrTypeId", addrTypeId, "virtaddr", virtaddr)).stream().findFirst();
    }

    @Override
    public void saveMediaRtpInterface(MediaRtpInterface mediaRtpInterface) {
        relation.save(dsConf, mediaRtpInterface);
    }

    @Override
    public void deleteRtpInterface(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
