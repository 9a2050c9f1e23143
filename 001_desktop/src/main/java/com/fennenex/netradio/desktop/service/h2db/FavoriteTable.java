/*
 * Stores favorite channels in the favorite table, keyed by id, binding each Channel getter to the
 * matching column parameter. The four names passed to the superclass and the four bound in
 * setParameters must stay in step.
 */
package com.fennenex.netradio.desktop.service.h2db;

import com.fennenex.netradio.desktop.model.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import javax.sql.DataSource;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.sql2o.Query;

@Slf4j
public class FavoriteTable extends AbstractTable<Channel> {

  public FavoriteTable(@NonNull DataSource ds, @NonNull ExecutorService executorService) {
    super(ds, executorService, Channel.class, "favorite", "id",
        new ArrayList<String>(Arrays.asList("id", "code", "name", "area_id")));
  }

  @Override
  protected Query setParameters(@NonNull Query query, @NonNull Channel record) {
    return query //
        .addParameter("id", record.getId()) //
        .addParameter("code", record.getCode()) //
        .addParameter("name", record.getName()) //
        .addParameter("area_id", record.getAreaId());
  }

}
