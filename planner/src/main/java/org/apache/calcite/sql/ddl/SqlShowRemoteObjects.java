package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * SHOW DATABASES, SHOW SCHEMAS or SHOW TABLES of a remote (federated) catalog, optionally
 * IN {@code <catalog>[.<db>[.<schema>]]}. FederatedCatalogCommands rewrites it into a query over
 * the remote catalog listing before planning.
 */
public class SqlShowRemoteObjects extends SqlDdl {

    /** The kind of object listed. */
    public enum ObjectKind {
        DATABASES,
        SCHEMAS,
        TABLES
    }

    public final ObjectKind objectKind;
    /** The IN container, or null when the default catalog is meant. */
    public final SqlIdentifier container;

    public SqlShowRemoteObjects(SqlParserPos pos, ObjectKind objectKind, SqlIdentifier container) {
        super(new SqlSpecialOperator("SHOW REMOTE OBJECTS", SqlKind.OTHER_DDL), pos);
        this.objectKind = objectKind;
        this.container = container;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return container == null ? ImmutableList.of() : ImmutableList.of(container);
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword("SHOW");
        writer.keyword(objectKind.name());
        if (container != null) {
            writer.keyword("IN");
            container.unparse(writer, 0, 0);
        }
    }
}
