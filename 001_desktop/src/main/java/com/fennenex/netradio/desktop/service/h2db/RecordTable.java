/*
 * Persists RecordSchema rows in the record table, keyed by id. The inherited select, insert,
 * update and delete statements cover all thirty columns listed in the constructor, and
 * setParameters binds each of them from the record. updateState changes only last_status. Like the
 * inherited operations, it runs on the shared executor and blocks the caller until it is done.
 */
package com.fennenex.netradio.desktop.service.h2db;

import com.fennenex.netradio.desktop.model.record.RecordSchema;
import com.fennenex.netradio.desktop.model.record.RecordState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import javax.sql.DataSource;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.sql2o.Query;
import org.sql2o.Sql2o;

@Slf4j
public class RecordTable extends AbstractTable<RecordSchema> {

  public RecordTable(@NonNull DataSource ds, @NonNull ExecutorService executorService) {
    // Adding a column needs an entry here, a binding with the same name in setParameters, and the
    // column itself in the Flyway schema under db/h2db.
    super(ds, executorService, RecordSchema.class, "record", "id",
        new ArrayList<String>(Arrays.asList("id", "type", "name", "title", "artist", "album",
            "genre", "comment", "artwork", "last_status", "finish_time", "start_time",
            "recording_date", "file_name", "is_sunday", "is_monday", "is_tuesday", "is_wednesday",
            "is_thursday", "is_friday", "is_saturday", "commencement", "period", "channel_code",
            "channel_name", "area_code", "broadcaster_code", "m3u8", "updated_at",
            "run_when_complete_recording")));
  }

  @Override
  protected Query setParameters(@NonNull Query query, @NonNull RecordSchema record) {
    // Each :name placeholder in the generated update and insert is filled from this chain, so the
    // names must match the list exactly, including is_sunday through is_saturday and
    // run_when_complete_recording.
    return query //
        .addParameter("id", record.getId()) //
        .addParameter("type", record.getType()) //
        .addParameter("name", record.getName()) //
        .addParameter("title", record.getTitle()) //
        .addParameter("artist", record.getArtist()) //
        .addParameter("album", record.getAlbum()) //
        .addParameter("genre", record.getGenre()) //
        .addParameter("comment", record.getComment()) //
        .addParameter("artwork", record.getArtwork()) //
        .addParameter("last_status", record.getLastStatus()) //
        .addParameter("finish_time", record.getFinishTime()) //
        .addParameter("start_time", record.getStartTime()) //
        .addParameter("recording_date", record.getRecordingDate()) //
        .addParameter("file_name", record.getFileName()) //
        .addParameter("is_sunday", record.getIsSunday()) //
        .addParameter("is_monday", record.getIsMonday()) //
        .addParameter("is_tuesday", record.getIsTuesday()) //
        .addParameter("is_wednesday", record.getIsWednesday()) //
        .addParameter("is_thursday", record.getIsThursday()) //
        .addParameter("is_friday", record.getIsFriday()) //
        .addParameter("is_saturday", record.getIsSaturday()) //
        .addParameter("commencement", record.getCommencement()) //
        .addParameter("period", record.getPeriod()) //
        .addParameter("channel_code", record.getChannelCode()) //
        .addParameter("channel_name", record.getChannelName()) //
        .addParameter("area_code", record.getAreaCode()) //
        .addParameter("broadcaster_code", record.getBroadcasterCode()) //
        .addParameter("m3u8", record.getM3u8()) //
        .addParameter("updated_at", record.getUpdatedAt()) //
        .addParameter("run_when_complete_recording", record.getRunWhenCompleteRecording());
  }

  /**
   * Sets only last_status and leaves every other column unchanged, then reads the row back on the
   * same executor thread through _getByPrimaryKey.
   */
  public Optional<RecordSchema> updateState(@NonNull String primaryKey,
      @NonNull RecordState newState) {
    FutureTask<RecordSchema> task = new FutureTask<RecordSchema>(() -> {
      try (final var con = new Sql2o(this.dataSource).beginTransaction()) {
        // Uses its own parameter names rather than :primary_key, because this statement is written
        // by hand and not built from fieldNames.
        final var query = con
            .createQuery("UPDATE record SET last_status=:newState WHERE id=:primaryKey") //
            .addParameter("newState", newState) //
            .addParameter("primaryKey", primaryKey);
        query.executeUpdate();
        con.commit();
        // An id that matches no row updates nothing and returns empty, as does any SQL error.
        return _getByPrimaryKey(primaryKey);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        return null;
      }
    });
    executorService.execute(task);

    RecordSchema result;

    // The caller blocks here until the executor has run this task after any tasks already queued.
    try {
      result = task.get();
      return Optional.ofNullable(result);
    } catch (InterruptedException | ExecutionException e) {
      log.error(e.getMessage(), e);
      return Optional.empty();
    }
  }

}
