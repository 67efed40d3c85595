package org.apache.calcite.sql.ddl;

import com.talrotix.planner.TalrotixSchema;

import org.apache.calcite.sql.SqlNode;

/**
 * A SHOW or DESCRIBE statement that is answered by a query over the catalog: the planner replaces
 * the statement with the query from {@link #toQuery} and plans that query instead.
 */
public interface CatalogQueryShow {

    /** Returns the query that answers the statement, after resolving its names in rootSchema. */
    SqlNode toQuery(TalrotixSchema rootSchema);
}
