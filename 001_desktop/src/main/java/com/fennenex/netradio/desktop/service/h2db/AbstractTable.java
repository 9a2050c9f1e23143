/*
 * Provides generic table access over sql2o. The constructor turns a table name, a primary key
 * column and an ordered column list into fixed SELECT, UPDATE, INSERT and DELETE statements, and
 * subclasses bind a record's values to the named parameters. Each public operation wraps its JDBC
 * work in a FutureTask, runs it on the shared executor and blocks on get, so the caller waits
 * while the database work runs on the executor's thread. Errors are logged and turned into an
 * empty Optional, null or false rather than thrown.
 */
package com.fennenex.netradio.desktop.service.h2db;

import com.fennenex.netradio.desktop.util.Util;

import java.util.List;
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
public abstract class AbstractTable<T extends GetPrimaryKey> {
  protected final DataSource dataSource;
  protected final ExecutorService executorService;
  protected final Class<T> type;
  private final String tableName;
  /**
   * Each name is used both as a column name and as a :parameter name in the generated statements.
   */
  private final List<String> fieldNames;
  private final String primaryKeyName;
  private final String selectSql;
  private final String whereSql;
  private final String updateSql;
  private final String insertSql;
  private final String deleteSql;

  public AbstractTable(DataSource ds, ExecutorService executorService, Class<T> type,
      String tableName, String primaryKeyName, List<String> fieldNames) {
    this.dataSource = ds;
    this.executorService = executorService;
    this.type = type;
    this.tableName = tableName;
    this.primaryKeyName = primaryKeyName;
    this.fieldNames = fieldNames;

    // For FavoriteTable's fields this builds SELECT id,code,name,area_id FROM favorite, UPDATE
    // favorite SET id = :id,...,area_id = :area_id WHERE id = :primary_key, INSERT INTO favorite
    // (id,code,name,area_id) VALUES(:id,:code,:name,:area_id) and DELETE FROM favorite WHERE id =
    // :primary_key.
    String[] selectFieldArray = this.fieldNames.toArray(new String[0]);
    String selectFieldsCsv = String.join(",", selectFieldArray);
    this.selectSql = String.format("SELECT %s FROM %s", selectFieldsCsv, tableName);

    this.whereSql = " WHERE " + primaryKeyName + " = :primary_key";

    String[] updateItems = fieldNames.stream() //
        .map(o -> String.format("%s = :%s", o, o)) //
        .toArray(String[]::new);
    this.updateSql = String.format("UPDATE %s SET %s%s", tableName,
        String.join(",", updateItems), this.whereSql);

    String[] values = fieldNames.stream().map(f -> String.format(":%s", f)).toArray(String[]::new);
    String valuesCsv = String.join(",", values);
    this.insertSql = String.format("INSERT INTO %s (%s) VALUES(%s)", tableName, selectFieldsCsv,
        valuesCsv);

    this.deleteSql = String.format("DELETE FROM %s%s", tableName, this.whereSql);

  }

  /**
   * Must bind a parameter for each name in fieldNames, because the update and insert statements
   * reference all of them.
   */
  protected abstract Query setParameters(@NonNull final Query query, @NonNull final T record);

  public Optional<T> getByPrimaryKey(String primaryKey) {
    // A null or empty key returns empty without touching the database.
    if (Util.isNullOrEmpty(primaryKey)) {
      return Optional.empty();
    }

    FutureTask<T> task = new FutureTask<T>(() -> {
      return _getByPrimaryKey(primaryKey);
    });
    executorService.execute(task);

    T record;
    try {
      record = task.get();
      return Optional.ofNullable(record);
    } catch (InterruptedException | ExecutionException e) {
      log.error(e.getMessage(), e);
      return Optional.empty();
    }
  }

  /**
   * Runs on the calling thread, not the executor. executeSql and RecordTable.updateState call it
   * from inside their own tasks; going through getByPrimaryKey there would queue a task behind the
   * running one and, on H2DB's single thread, wait forever.
   */
  protected T _getByPrimaryKey(String primaryKey) {
    try (final var con = new Sql2o(this.dataSource).beginTransaction()) {
      // Column names such as area_id are auto-derived onto the camel-case properties of type.
      final var result = con //
          .createQuery(this.selectSql + this.whereSql) //
          .addParameter("primary_key", primaryKey) //
          .setAutoDeriveColumnNames(true) //
          .executeAndFetch(this.type);
      // No row, or more than one, gives null, which callers receive as empty.
      if (result.size() != 1) {
        return null;
      }
      T record = result.get(0);
      return record;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return null;
    }
  }

  public Optional<List<T>> getAll() {
    FutureTask<List<T>> task = new FutureTask<List<T>>(() -> {
      try (final var con = new Sql2o(this.dataSource).beginTransaction()) {
        final var results = con //
            .createQuery(this.selectSql) //
            .setAutoDeriveColumnNames(true) //
            .executeAndFetch(this.type);
        return results;
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        return null;
      }
    });
    executorService.execute(task);

    List<T> results;

    try {
      results = task.get();
      // A failed query returns null inside the task, so empty means failure, while an empty list
      // means there are no rows.
      return Optional.ofNullable(results);
    } catch (InterruptedException | ExecutionException e) {
      log.error(e.getMessage(), e);
      return Optional.empty();
    }
  }

  protected Optional<T> executeSql(@NonNull String sql, @NonNull T record) {
    FutureTask<T> task = new FutureTask<T>(() -> {
      try (final var con = new Sql2o(this.dataSource).beginTransaction()) {
        final var query = con.createQuery(sql);
        setParameters(query, record);
        // Only the update statement contains :primary_key; the insert has no such placeholder, so
        // the key is bound only when it appears in the SQL.
        if (sql.contains(":primary_key")) {
          query.addParameter("primary_key", record.getPrimaryKey());
        }
        query.executeUpdate();
        con.commit();
        // The row is read back after commit, so the caller gets the stored values; an update whose
        // key matches no row therefore yields empty.
        return _getByPrimaryKey(record.getPrimaryKey());
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        return null;
      }
    });
    executorService.execute(task);

    T result;

    try {
      result = task.get();
      return Optional.ofNullable(result);
    } catch (InterruptedException | ExecutionException e) {
      log.error(e.getMessage(), e);
      return Optional.empty();
    }
  }

  public Optional<T> update(@NonNull final T record) {
    return executeSql(this.updateSql, record);
  }

  public Optional<T> insert(@NonNull final T record) {
    return executeSql(this.insertSql, record);
  }

  public Boolean remove(String primaryKey) {
    if (Util.isNullOrEmpty(primaryKey)) {
      return false;
    }

    FutureTask<Boolean> task = new FutureTask<Boolean>(() -> {
      try (final var con = new Sql2o(this.dataSource).beginTransaction()) {
        con.createQuery(this.deleteSql) //
            .addParameter("primary_key", primaryKey) //
            .executeUpdate();
        con.commit();
        // True means the delete ran without error, including when no row had that key.
        return true;
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        return false;
      }
    });
    executorService.execute(task);

    Boolean results;

    try {
      results = task.get();
      return results;
    } catch (InterruptedException | ExecutionException e) {
      log.error(e.getMessage(), e);
      return false;
    }
  }

}
