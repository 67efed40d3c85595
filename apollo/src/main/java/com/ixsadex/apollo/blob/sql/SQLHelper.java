/*
 * Supports SQL-backed pipeline stages by getting pooled connections for a data source descriptor,
 * binding prepared-statement parameters from context properties or document fields, and applying
 * row and fetch limits. After a query runs, it copies each non-null column of each row back into
 * the context or the document. The copied values are named prefix_column_row, so values from
 * different rows and queries stay apart.
 */
package com.ixsadex.apollo.blob.sql;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineHints;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.sql.DataSourceDescriptor;
import com.ixsadex.apollo.sql.DataSourceProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SQLHelper {
    private static transient Logger log = LoggerFactory.getLogger(SQLHelper.class);

    public static final String ROWS_RETRIEVED_KEY = "rows_retrieved";
    protected final DataSourceProvider dataSourceProvider;

    @Inject
    public SQLHelper(DataSourceProvider dataSourceProvider){
        this.dataSourceProvider = dataSourceProvider;
    }

    /**
     * Returns null when the provider has no data source for the descriptor, so callers must check
     * before using the result.
     */
    public Connection getConnection(DataSourceDescriptor dsd) throws ExecutionException, SQLException {
        Connection connection = null;
        BasicDataSource ds = dataSourceProvider.get(dsd);
        if (ds != null){
            connection = ds.getConnection();
        }
        return connection;
    }

    /**
     * Binds keys in list order to positions 1..n, and a context property takes priority over the
     * document's first field value for the same key. String values are trimmed before binding. A
     * key with no value in either place throws SQLException naming its position, and earlier
     * positions stay bound. A null statement or key list binds nothing.
     */
    public void bindStatement(PreparedStatement stmt, List<String> keys, Context context, PipelineDocument doc) throws SQLException {
        if (stmt != null && keys != null){
            int i = 1;
            for (String key : keys) {
                Object param = context.getProperty(key);
                if (param == null) {
                    param = doc.getFirstFieldValue(key);
                }
                if (param != null && param instanceof String) {
                    stmt.setString(i, param.toString().trim());
                    i++;
                } else if (param != null) {
                    stmt.setObject(i, param);
                    i++;
                } else {
                    throw new SQLException("Unable to bind PreparedStatement variables: " + i + " key: " + key);
                }
            }
        }
    }

    public void setRows(Statement stmt, int rows) throws SQLException {
        // -1 leaves the driver's default row limit in place.
        if (rows != -1) {
            stmt.setMaxRows(rows);
        }
    }

    /**
     * -1 skips the call, so the driver's default fetch size stays.
     */
    public void setFetchSize(Statement stmt, int size) throws SQLException {
        //set the fetch size
        if (size != -1) {
            stmt.setFetchSize(size);
        }
    }

    public long addResultsToContext(ResultSet rs, String pre, Context context) throws SQLException {
        // Starts at -1 and adds one per row, so a null or empty result set returns -1 and three
        // rows return 2.
        long result = -1;

        if (rs != null) {
            ResultSetMetaData metaData = rs.getMetaData();
            int count = metaData.getColumnCount();
            while (rs.next()) {
                for (int j = 1; j <= count; j++) {
                    Object object = rs.getObject(j);
                    if (object != null) {
                        // Null columns are skipped, so those names are never set. rs.getRow() is
                        // the 1-based row number, which keeps rows apart.
                        context.setProperty(constructPropertyName(pre, metaData.getColumnName(j), rs.getRow()), object);
                    }
                }
                result ++;
            }
        }
        return result;
    }

    /**
     * Works like addResultsToContext but writes document fields and attaches hints derived from
     * each value's type. The count follows the same -1-based rule.
     */
    public long addResultsToRequest(ResultSet rs, String pre, PipelineDocument doc) throws SQLException {
        long result = -1;
        //add the results back into the request
        if (rs != null) {
            ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                int count = metaData.getColumnCount();
                for (int j = 1; j <= count; j++) {
                    Object object = rs.getObject(j);
                    if (object != null) {
                        String fieldName = constructPropertyName(pre, metaData.getColumnName(j), rs.getRow());
                        doc.addField(fieldName, object);
                        Set<String> hints = PipelineHints.getHints(object);
                        doc.addHints(fieldName, hints);
                    }
                }
                result ++;
            }
        }
        return result;
    }

    /**
     * Example: pre "q", column "name", row 2 gives "q_name_2". A null pre gives "name_2".
     */
    protected String constructPropertyName(String pre, String colName, int rowId){
        return (pre != null ? pre + "_" : "") + colName + "_" + rowId;
    }
}
