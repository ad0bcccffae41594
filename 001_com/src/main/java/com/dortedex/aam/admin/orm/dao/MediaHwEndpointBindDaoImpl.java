/*
 * Manages rows that bind media hardware endpoints to objects. save draws an id from a database
 * sequence when the bind has none yet, then writes the row. The removal methods and getBinds are
 * all limited to objecttype AAM_DEV_SOURCE and keyed by source id, while getBindsForHwAndType
 * takes the type from the caller. getBinds builds a separate Relation that joins MediaHwEndpoint
 * and DbItfInstances, so the binds it returns come with those joined records. The shared relation
 * has no joins and serves writes and the plain lookup.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaHwEndpoint;
import com.dortedex.aam.admin.db.model.sub.MediaHwEndpointBind;

import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.netspeaker.common.gen.enums.MediaEHwEndpointBindType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MediaHwEndpointBindDaoImpl implements MediaHwEndpointBindDao {

  @Autowired
  private DSConf dsConf;

  Relation<MediaHwEndpointBind> relation = new Relation<>(MediaHwEndpointBind.class);

  @Override
  public void save(MediaHwEndpointBind mediaHwEndpointBind) {
    // A bind without an id gets the next value of media_hw_endpoint_bind_id_seq before saving, so
    // the caller's object holds its id afterwards. The cast to int wraps sequence values above
    // Integer.MAX_VALUE.
    if (mediaHwEndpointBind.getId() == null) {
      long id = RsCommand.selectNextSequence(dsConf, "media_hw_endpoint_bind_id_seq");
      mediaHwEndpointBind.setId((int) id);
    }
    relation.save(dsConf, mediaHwEndpointBind);
  }

  @Override
  public void removeBind(Integer sourceId, Integer mediaHwId) {
    // Deletes only rows that match all three fields, meaning one source's bind to one endpoint.
    // Binds to other endpoints stay in place.
    relation.deleteManyByFields(dsConf, Map.of(
            "objectid", sourceId,
            "objecttype", MediaEHwEndpointBindType.AAM_DEV_SOURCE.getCode(),
            "endpointid", mediaHwId
            ));
  }

  @Override
  public List<MediaHwEndpointBind> getBinds(Integer sourceId) {
    // Built per call with alias b and a join to MediaHwEndpoint under alias e, plus a join to
    // DbItfInstances.
    Relation<MediaHwEndpointBind> relationDeep = new Relation<>(MediaHwEndpointBind.class)
            .withAlias("b")
            .withJoins(
                    new ToOnePrim(MediaHwEndpoint.class).withAlias("e"),
                    new ToOnePrim(DbItfInstances.class)
            );
    return relationDeep.loadManyByFields(dsConf, Map.of("objectid", sourceId, "objecttype", MediaEHwEndpointBindType.AAM_DEV_SOURCE.getCode()));
  }

  @Override
  public void removeBinds(Integer sourceId) {
    // Deletes every AAM_DEV_SOURCE bind of the source, whatever its endpoint.
    relation.deleteManyByFields(dsConf, Map.of("objectid", sourceId, "objecttype", MediaEHwEndpointBindType.AAM_DEV_SOURCE.getCode()));
  }

  @Override
  public List<MediaHwEndpointBind> getBindsForHwAndType(Integer hwId, MediaEHwEndpointBindType objectType) {
    // objectType is dereferenced for its code, so passing null throws a NullPointerException.
    return relation.loadManyByFields(dsConf, Map.of("endpointid", hwId, "objecttype", objectType.getCode()));
  }

}
