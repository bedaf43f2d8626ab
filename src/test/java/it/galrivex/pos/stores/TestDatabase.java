/*
 * Each call makes a new Derby in-memory database under a name unique within the JVM (test1, test2,
 * …), publishes its URL in db.url, and loads the schema and then the test stores into it. Callers
 * use the returned data source directly, or build a context afterwards that reads db.url.
 */
package it.galrivex.pos.stores;

import javax.sql.DataSource;

import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/** A fresh in-memory Derby database with cfg/schema.sql and the test stores; db.url points the configs at it. */
public class TestDatabase {

    private static int counter;

    public static DataSource create() {
        // Incremented before use, so the first database is test1 and no call reuses a name,
        // meaning each database starts empty.
        String url = "jdbc:derby:memory:test" + (++counter) + ";create=true";
        // Set before any context is built, so that configuration reading db.url connects to this
        // database.
        System.setProperty("db.url", url);
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url);
        dataSource.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
        // The schema runs first because the stores script inserts into its tables.
        populator.addScript(new FileSystemResource("cfg/schema.sql"));
        populator.addScript(new FileSystemResource("src/test/resources/stores.sql"));
        DatabasePopulatorUtils.execute(populator, dataSource);
        return dataSource;
    }
}
