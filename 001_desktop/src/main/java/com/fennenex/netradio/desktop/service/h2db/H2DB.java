/*
 * Owns the embedded H2 database. It opens a Hikari connection pool, brings the schema up to date
 * with Flyway, and hands the pool plus one single-thread executor to both tables, so their
 * database work runs one task at a time. dispose shuts the database down.
 */
package com.fennenex.netradio.desktop.service.h2db;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.util.Util;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.sql2o.Sql2o;

@Slf4j
public class H2DB implements Disposeable {
  private static final String DB_NAME = "DB";
  /**
   * Resolved once, when the class loads: with ENV set to test an in-memory database is used,
   * otherwise a file named DB in the app data directory.
   */
  private static final String DB_JDBC_URL = //
      System.getenv("ENV") != null && System.getenv("ENV").equals("test") ? //
          "jdbc:h2:mem:" + Util.getAppDataPath().toString() + File.separator + DB_NAME
          : "jdbc:h2:" + Util.getAppDataPath().toString() + File.separator + DB_NAME;
  private static final String DB_USER = "appuser";
  private static final String DB_PASSWORD = "YOUR_DB_PASSWORD";

  private final DataSource ds;
  private final ExecutorService executorService;

  @Getter
  private final RecordTable recordTable;
  @Getter
  private final FavoriteTable favoriteTable;

  public H2DB() {
    final var config = new HikariConfig();
    config.setJdbcUrl(DB_JDBC_URL);
    config.setUsername(DB_USER);
    config.setPassword(DB_PASSWORD);
    config.addDataSourceProperty("cachePrepStmts", "true");
    config.addDataSourceProperty("prepStmtCacheSize", "250");
    config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

    this.ds = new HikariDataSource(config);

    final var fly = Flyway.configure() //
        .locations("db/h2db") //
        .dataSource(this.ds) //
        .load();
    // Migrations run in the constructor before the tables are built, so the schema exists before
    // any query.
    fly.migrate();

    this.executorService = Executors.newSingleThreadExecutor();

    this.recordTable = new RecordTable(this.ds, this.executorService);
    this.favoriteTable = new FavoriteTable(this.ds, this.executorService);
  }

  @Override
  public void dispose() {
    try (final var con = new Sql2o(this.ds).beginTransaction()) {
      // H2's SHUTDOWN COMPACT closes the database and compacts its storage; a failure here is only
      // logged.
      con.createQuery("SHUTDOWN COMPACT").executeUpdate();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

}
