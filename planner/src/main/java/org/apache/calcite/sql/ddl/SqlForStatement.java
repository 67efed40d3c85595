/*
 * Holds a parsed FOR loop as a syntax node: an iterator identifier, start and end range
 * expressions, a reverse flag and the body statements. The node carries a special FOR operator of
 * kind OTHER_DDL. getOperandList exposes only the identifier and the two bounds, so code that
 * walks the operands never sees the body statements; those are read through getBodyStatements.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * Stored procedure FOR loop: iterates over a range, optionally in reverse.
 */
public class SqlForStatement extends SqlDdl {
    private final SqlIdentifier iteratorName;
    private final SqlNode rangeStart;
    private final SqlNode rangeEnd;
    private final boolean reverse;
    private final List<SqlNode> bodyStatements;

    public SqlForStatement(
            SqlParserPos pos,
            SqlIdentifier iteratorName,
            SqlNode rangeStart,
            SqlNode rangeEnd,
            boolean reverse,
            List<SqlNode> bodyStatements) {
        super(new SqlSpecialOperator("FOR", SqlKind.OTHER_DDL), pos);
        this.iteratorName = iteratorName;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.reverse = reverse;
        // A null body becomes an empty mutable list, so getBodyStatements never returns null.
        this.bodyStatements = bodyStatements != null ? bodyStatements : new ArrayList<>();
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Guava's ImmutableList.of rejects null elements, so a null iterator or a null bound makes
        // this throw NullPointerException.
        return ImmutableList.of(iteratorName, rangeStart, rangeEnd);
    }

    public SqlIdentifier getIteratorName() { return iteratorName; }

    /** The iterator variable name as a string. */
    public String getIteratorNameString() {
        return iteratorName.getSimple();
    }

    public SqlNode getRangeStart() { return rangeStart; }
    public SqlNode getRangeEnd() { return rangeEnd; }
    public boolean isReverse() { return reverse; }
    public List<SqlNode> getBodyStatements() { return bodyStatements; }
}
