/*
 * Reads media hardware endpoints together with their DbItfInstances record, and saves endpoints.
 * The shared relation uses alias mhe and joins the instance under alias dii. getAllMedias adds the
 * matching join clause. save uses a plain Relation without that join.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaHwEndpoint;

import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MediaHwEndpointDaoImpl implements MediaHwEndpointDao {

  @Autowired
  private DSConf dsConf;

  /**
   * The aliases mhe and dii must match the join text in getAllMedias.
   */
  Relation<MediaHwEndpoint> relation = new Relation<>(MediaHwEndpoint.class)
      .withAlias("mhe")
      .withJoins(
          new ToOnePrim(DbItfInstances.class)
              .withAlias("dii")
      );

  @Override
  public List<MediaHwEndpoint> getAllMedias() {
    // An inner join on nodeid, so endpoints whose nodeid has no db_itf_instances row are left out.
    return relation.selectMany(dsConf, new SimpleQuery("join db_itf_instances dii on mhe.nodeid=dii.id"));
  }

  @Override
  public MediaHwEndpoint getMedia(Integer mediaHwId) {
    return relation.loadOneById(dsConf, mediaHwId);
  }

  @Override
  public MediaHwEndpoint save(MediaHwEndpoint mediaHwEndpoint) {
    // A plain Relation without the instance join is used for writing the endpoint row.
    Relation<MediaHwEndpoint> relation = new Relation<>(MediaHwEndpoint.class);
    relation.save(dsConf, mediaHwEndpoint);
    // Returns the same instance that was passed in, after the save.
    return mediaHwEndpoint;
  }
}
