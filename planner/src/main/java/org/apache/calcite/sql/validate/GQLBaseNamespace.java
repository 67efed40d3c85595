/*
 * Abstract namespace base that casts its validator to TalrotixSqlValidator for getValidator and
 * case-sensitivity lookups; any other validator type makes those calls throw ClassCastException.
 */
package org.apache.calcite.sql.validate;

import org.apache.calcite.sql.validate.TalrotixSqlValidator;
import org.apache.calcite.sql.SqlNode;

public abstract class GQLBaseNamespace extends AbstractNamespace {
    public GQLBaseNamespace(SqlValidatorImpl validator, SqlNode enclosingNode) {
        super(validator, enclosingNode);
    }

    @Override
    public TalrotixSqlValidator getValidator() {
        return (TalrotixSqlValidator) validator;
    }

    public boolean isCaseSensitive() {
        return ((TalrotixSqlValidator) validator).isCaseSensitive();
    }
}
