/*
 * Supplies a pooled DBCP BasicDataSource for a given descriptor, reporting failure through
 * ExecutionException or SQLException.
 */
package com.ixsadex.apollo.sql;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.dbcp2.BasicDataSource;

public interface DataSourceProvider {
  BasicDataSource get(DataSourceDescriptor dsDesc) throws ExecutionException, SQLException;
}
