/*
 * Groups a procedural block's declarations, statements and exception handlers into one syntax
 * node. The three-argument constructor delegates with no handlers. Each list is replaced by an
 * empty one when null, so the getters never return null. getOperandList flattens the three lists,
 * in that order, into one immutable list, which loses the boundaries between them.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * Procedural block containing variable declarations and statements.
 */
public class SqlProceduralBlock extends SqlDdl {
    private final List<SqlNode> declarations;
    private final List<SqlNode> statements;
    private final List<SqlNode> exceptionHandlers;

    public SqlProceduralBlock(SqlParserPos pos, List<SqlNode> declarations, List<SqlNode> statements) {
        this(pos, declarations, statements, null);
    }

    public SqlProceduralBlock(SqlParserPos pos, List<SqlNode> declarations, List<SqlNode> statements, List<SqlNode> exceptionHandlers) {
        super(new SqlSpecialOperator("PROCEDURAL BLOCK", SqlKind.OTHER_DDL), pos);
        this.declarations = declarations != null ? declarations : new ArrayList<SqlNode>();
        this.statements = statements != null ? statements : new ArrayList<SqlNode>();
        this.exceptionHandlers = exceptionHandlers != null ? exceptionHandlers : new ArrayList<SqlNode>();
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Example: two declarations, three statements and one handler give six operands. The
        // declarations sit at indexes 0 to 1, the statements at 2 to 4 and the handler at 5.
        List<SqlNode> all = new ArrayList<>();
        all.addAll(declarations);
        all.addAll(statements);
        all.addAll(exceptionHandlers);
        return ImmutableList.copyOf(all);
    }

    public List<SqlNode> getDeclarations() { return declarations; }
    public List<SqlNode> getStatements() { return statements; }
    public List<SqlNode> getExceptionHandlers() { return exceptionHandlers; }

    public boolean hasExceptionHandlers() {
        return exceptionHandlers != null && !exceptionHandlers.isEmpty();
    }
}
