package org.apache.calcite.sql.validate;

import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.SqlOperatorTable;

/**
 * The planner's validator. It knows whether strings longer than a character column may be stored
 * into it truncated, which decides the implicit coercions of TalrotixTypeCoercionImpl.
 */
public class TalrotixSqlValidator extends SqlValidatorImpl {

    private final boolean truncateStrings;

    public TalrotixSqlValidator(SqlOperatorTable opTab, SqlValidatorCatalogReader catalogReader,
            RelDataTypeFactory typeFactory, Config config, boolean truncateStrings) {
        super(opTab, catalogReader, typeFactory, config);
        this.truncateStrings = truncateStrings;
    }

    public boolean allowsTruncateStrings() {
        return truncateStrings;
    }

    /** Whether names are matched case-sensitively, as the catalog reader matches them. */
    public boolean isCaseSensitive() {
        return getCatalogReader().nameMatcher().isCaseSensitive();
    }
}
