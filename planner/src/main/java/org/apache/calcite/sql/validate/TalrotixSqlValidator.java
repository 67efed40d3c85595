package org.apache.calcite.sql.validate;

import com.talrotix.planner.PlannerSettings;

import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.graph.SqlMatchPattern;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;

/**
 * The planner's validator. It knows whether strings longer than a character column may be stored
 * into it truncated, which decides the implicit coercions of TalrotixTypeCoercionImpl, and
 * validates a graph MATCH in FROM in a {@link GraphMatchNamespace}. A LEFT SEMI or LEFT ANTI JOIN
 * is validated as a LEFT JOIN, since Calcite refuses it under LENIENT conformance.
 */
public class TalrotixSqlValidator extends SqlValidatorImpl {

    private final boolean truncateStrings;
    private final PlannerSettings plannerSettings;

    public TalrotixSqlValidator(SqlOperatorTable opTab, SqlValidatorCatalogReader catalogReader,
            RelDataTypeFactory typeFactory, Config config, PlannerSettings plannerSettings) {
        super(opTab, catalogReader, typeFactory, config);
        this.truncateStrings = plannerSettings.isTruncateStrings();
        this.plannerSettings = plannerSettings;
    }

    public boolean allowsTruncateStrings() {
        return truncateStrings;
    }

    /** Whether names are matched case-sensitively, as the catalog reader matches them. */
    public boolean isCaseSensitive() {
        return getCatalogReader().nameMatcher().isCaseSensitive();
    }

    /**
     * An ITEM with a literal key on a character (JSON) value is the path lookup that
     * TalrotixConvertletTable converts into JSON_VALUE, typed as its nullable VARCHAR result.
     */
    @Override
    public RelDataType deriveType(SqlValidatorScope scope, SqlNode expr) {
        if (expr instanceof SqlCall && ((SqlCall) expr).getOperator() == SqlStdOperatorTable.ITEM
                && ((SqlCall) expr).operand(1) instanceof SqlLiteral
                && SqlTypeUtil.isCharacter(deriveType(scope, ((SqlCall) expr).operand(0)))) {
            RelDataType type = typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.VARCHAR), true);
            setValidatedNodeType(expr, type);
            return type;
        }
        return super.deriveType(scope, expr);
    }

    @Override
    protected void registerQuery(SqlValidatorScope parentScope, SqlValidatorScope usingScope, SqlNode node,
            SqlNode enclosingNode, String alias, boolean forceNullable) {
        if (node instanceof SqlMatchPattern) {
            registerNamespace(usingScope, alias,
                    new GraphMatchNamespace(this, (SqlMatchPattern) node, enclosingNode, plannerSettings), forceNullable);
        } else {
            super.registerQuery(parentScope, usingScope, node, enclosingNode, alias, forceNullable);
        }
    }

    @Override
    protected void validateJoin(SqlJoin join, SqlValidatorScope scope) {
        if (semiJoinType(join) != null) {
            asLeftJoin(join, () -> super.validateJoin(join, scope));
        } else {
            super.validateJoin(join, scope);
        }
    }

    /** The semi or anti join a LEFT SEMI or LEFT ANTI JOIN stands for, else null. */
    public static JoinRelType semiJoinType(SqlNode node) {
        if (!(node instanceof SqlJoin)) {
            return null;
        }
        JoinType type = ((SqlJoin) node).getJoinType();
        return type == JoinType.LEFT_SEMI_JOIN ? JoinRelType.SEMI : type == JoinType.LEFT_ANTI_JOIN ? JoinRelType.ANTI : null;
    }

    /** Runs the action with the join taken as a LEFT JOIN, then gives it its own type back. */
    public static void asLeftJoin(SqlJoin join, Runnable action) {
        SqlLiteral type = join.getJoinTypeNode();
        join.setOperand(2, JoinType.LEFT.symbol(type.getParserPosition()));
        try {
            action.run();
        } finally {
            join.setOperand(2, type);
        }
    }
}
