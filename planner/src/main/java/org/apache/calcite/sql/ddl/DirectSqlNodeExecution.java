package org.apache.calcite.sql.ddl;

import com.midadex.MidaDexException;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.utils.MVUnderConstructionException;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

/**
 * A statement that the planner does not convert to relational form: it is validated against the
 * schema and then builds its own execution plan (see TalrotixQueryPlanner.ddlHandler).
 */
public interface DirectSqlNodeExecution {

    /** The statement kind recorded on the execution plan, usually the operator's name. */
    String getStatementKind();

    /** Checks the statement against the schema; called before {@link #getExecutionPlan()}. */
    void validate(TalrotixSchema rootSchema, Planner planner)
            throws SqlParseException, ValidationException, RelConversionException,
            MidaDexException, MVUnderConstructionException;

    /** Builds the plan of endpoint calls that carries out the statement. */
    ExecutionPlan getExecutionPlan()
            throws ParseException, SqlParseException, ValidationException, RelConversionException,
            MidaDexException, MVUnderConstructionException;
}
