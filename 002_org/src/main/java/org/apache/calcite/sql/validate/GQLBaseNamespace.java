package org.apache.calcite.sql.validate;

import org.apache.calcite.prepare.KineticaSqlValidator;
import org.apache.calcite.sql.SqlNode;

public abstract class GQLBaseNamespace extends AbstractNamespace {
    public GQLBaseNamespace(SqlValidatorImpl validator, SqlNode enclosingNode) {
        super(validator, enclosingNode);
    }

    @Override
    public KineticaSqlValidator getValidator() {
        return (KineticaSqlValidator) validator;
    }

    public boolean isCaseSensitive() {
        return ((KineticaSqlValidator) validator).isCaseSensitive();
    }
}
