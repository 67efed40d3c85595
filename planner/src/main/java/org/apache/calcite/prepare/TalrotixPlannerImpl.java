/*
 * Drives one SQL statement through parse, validate and conversion to relational algebra, keeping
 * the step reached in a State and refusing steps whose predecessor has not run. The first call
 * that needs them (parse, getTypeFactory, getEmptyTraitSet, setParsedState) creates the type
 * factory and a VolcanoPlanner from the framework config; these are kept across statements until
 * close() or reset(). validate() builds a fresh validator over the config's root schema, and rel()
 * converts with its own cluster, then flattens types and decorrelates. transform() runs a program
 * of the config with the shared VolcanoPlanner.
 */
package org.apache.calcite.prepare;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.TalrotixPlannerContext;

import java.io.Reader;
import java.util.Properties;

import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.VolcanoPlanner;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelRoot;
import org.apache.calcite.rel.hint.TalrotixHintStrategyTable;
import org.apache.calcite.rel.metadata.TalrotixRelMetadataProvider;
import org.apache.calcite.rel.metadata.TalrotixRelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.TalrotixSqlValidator;
import org.apache.calcite.sql.validate.implicit.TalrotixTypeCoercionImpl;
import org.apache.calcite.sql2rel.SqlToRelConverter;
import org.apache.calcite.sql2rel.TalrotixSqlToRelConverter;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.TalrotixRelBuilder;
import org.apache.calcite.tools.ValidationException;
import org.apache.calcite.util.Pair;

/**
 * Plans one statement at a time: parses with the parser factory of the framework config,
 * validates with {@link TalrotixSqlValidator} and converts with
 * {@link TalrotixSqlToRelConverter}. Closing drops the type factory, cost planner and validator;
 * the next parse creates new ones.
 */
public class TalrotixPlannerImpl implements Planner {

    /** The steps of a statement, in order; validate needs a parse and rel a validation. */
    private enum State { RESET, READY, PARSED, VALIDATED, CONVERTED }

    private final FrameworkConfig config;
    /**
     * Passed to each new validator; replacing it affects only validations that start afterwards.
     */
    private PlannerSettings plannerSettings;
    /**
     * Checked by ordinal, so a later state also satisfies an earlier need: after CONVERTED,
     * validate and rel may be called again.
     */
    private State state = State.RESET;
    // Dynamic parameters of the statement converted last.
    private int dynamicParamCount;

    /**
     * These four are dropped by close() and, except validatedNode, recreated by ready() or
     * validate().
     */
    private JavaTypeFactory typeFactory;
    private RelOptPlanner planner;
    private TalrotixSqlValidator validator;
    private SqlNode validatedNode;

    public TalrotixPlannerImpl(FrameworkConfig config, PlannerSettings plannerSettings) {
        this.config = config;
        this.plannerSettings = plannerSettings;
    }

    /**
     * Does nothing unless the state is RESET, so a second parse reuses the same type factory and
     * planner; only close() or reset() make the next call build new ones.
     */
    private void ready() {
        if (state != State.RESET) {
            return;
        }
        typeFactory = new JavaTypeFactoryImpl(config.getTypeSystem());
        // The context of the config (the planner context) stays reachable from every cluster.
        planner = new VolcanoPlanner(config.getCostFactory(), config.getContext());
        // Falls back to RexUtil.EXECUTOR so constant reduction has an executor even when the
        // config sets none.
        planner.setExecutor(config.getExecutor() != null ? config.getExecutor() : RexUtil.EXECUTOR);
        // Without trait defs in the config, only the calling convention trait is registered.
        if (config.getTraitDefs() == null) {
            planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
        } else {
            for (RelTraitDef traitDef : config.getTraitDefs()) {
                planner.addRelTraitDef(traitDef);
            }
        }
        state = State.READY;
    }

    private void ensure(State needed) {
        // For example validate() in state READY fails, because READY's ordinal is below PARSED.
        if (state.ordinal() < needed.ordinal()) {
            throw new IllegalStateException("Planner is in state " + state + ", needs " + needed);
        }
    }

    @Override
    public SqlNode parse(Reader reader) throws SqlParseException {
        ready();
        SqlNode sqlNode = SqlParser.create(reader, config.getParserConfig()).parseStmt();
        // Set even from VALIDATED or CONVERTED, which moves the statement back to the parsed step.
        state = State.PARSED;
        return sqlNode;
    }

    /** Lets an already parsed (or built) tree be validated again, e.g. after a conversion. */
    public void setParsedState() {
        ready();
        state = State.PARSED;
    }

    @Override
    public SqlNode validate(SqlNode sqlNode) throws ValidationException {
        ensure(State.PARSED);
        // A new validator for each call, so scopes and types from a previous statement do not
        // carry over.
        validator = createValidator();
        try {
            validatedNode = validator.validate(sqlNode);
        } catch (RuntimeException e) {
            throw new ValidationException(e);
        }
        state = State.VALIDATED;
        return validatedNode;
    }

    @Override
    public Pair<SqlNode, RelDataType> validateAndGetType(SqlNode sqlNode) throws ValidationException {
        SqlNode validated = validate(sqlNode);
        // Uses the validator that validate() has just stored in the field.
        return Pair.of(validated, validator.getValidatedNodeType(validated));
    }

    @Override
    public RelDataType getParameterRowType() {
        ensure(State.VALIDATED);
        // Parameter types come from the node stored by the last successful validate().
        return validator.getParameterRowType(validatedNode);
    }

    private TalrotixSqlValidator createValidator() {
        SchemaPlus defaultSchema = config.getDefaultSchema();
        // Walks up to the top schema so names anywhere in the tree resolve, while the default
        // schema's path below is the search path; e.g. default schema a.b gives root "" and path
        // [a, b].
        SchemaPlus rootSchema = defaultSchema;
        while (rootSchema.getParentSchema() != null) {
            rootSchema = rootSchema.getParentSchema();
        }
        Properties properties = new Properties();
        // Copies case sensitivity from the parser config so the catalog reader matches names the
        // same way the parser treated them.
        properties.setProperty(CalciteConnectionProperty.CASE_SENSITIVE.camelName(),
                String.valueOf(config.getParserConfig().caseSensitive()));
        CalciteCatalogReader catalogReader = new CalciteCatalogReader(CalciteSchema.from(rootSchema),
                CalciteSchema.from(defaultSchema).path(null), typeFactory,
                new CalciteConnectionConfigImpl(properties));
        // Identifier expansion makes the validated tree carry fully qualified names and expanded
        // star lists, which the converter relies on.
        SqlValidator.Config validatorConfig = config.getSqlValidatorConfig()
                .withConformance(config.getParserConfig().conformance())
                .withIdentifierExpansion(true)
                .withTypeCoercionFactory(TalrotixTypeCoercionImpl::new);
        return new TalrotixSqlValidator(config.getOperatorTable(), catalogReader, typeFactory,
                validatorConfig, plannerSettings);
    }

    @Override
    public RelRoot rel(SqlNode sql) {
        ensure(State.VALIDATED);
        // Views met during the conversion are planned with this planner too, which replaces the
        // fields; this conversion keeps its own validator and cluster.
        TalrotixSqlValidator sqlValidator = validator;
        // A new cluster per conversion on the shared planner and type factory, using the project's
        // metadata provider and query.
        RelOptCluster cluster = RelOptCluster.create(planner, new RexBuilder(typeFactory));
        cluster.setMetadataProvider(TalrotixRelMetadataProvider.INSTANCE);
        cluster.setMetadataQuerySupplier(TalrotixRelMetadataQuery::create);
        // The cast and the next line require the config's context to be a TalrotixPlannerContext;
        // it then holds the catalog reader of this conversion.
        Prepare.CatalogReader catalogReader = (Prepare.CatalogReader) sqlValidator.getCatalogReader();
        ((TalrotixPlannerContext) planner.getContext()).setRelOptSchema(catalogReader);
        // The project's hints (materialize, delta table, ...) reach the rels only when registered.
        // Its RelBuilder does not merge a project into one whose expression PlannerUtils.vetoPushPastProject keeps.
        SqlToRelConverter converter = new TalrotixSqlToRelConverter(null, sqlValidator, catalogReader,
                cluster, config.getConvertletTable(), config.getSqlToRelConverterConfig()
                        .withHintStrategyTable(TalrotixHintStrategyTable.HINT_STRATEGY_TABLE)
                        .withRelBuilderFactory(TalrotixRelBuilder.LOGICAL_BUILDER));
        // needsValidation is false because the tree was validated already; top is true because
        // this is the outermost query.
        RelRoot root = converter.convertQuery(sql, false, true);
        // Flattening comes before decorrelation, so decorrelation sees flat rows instead of nested
        // record types.
        root = root.withRel(converter.flattenTypes(root.rel, true));
        root = root.withRel(converter.decorrelate(sql, root.rel));
        // Kept after close() so callers can still read it; reset() clears it.
        dynamicParamCount = converter.getDynamicParamCount();
        state = State.CONVERTED;
        return root;
    }

    @Override
    public RelNode convert(SqlNode sql) {
        return rel(sql).rel;
    }

    @Override
    public RelDataTypeFactory getTypeFactory() {
        // Leaves RESET, so a type factory exists before any parse.
        ready();
        return typeFactory;
    }

    @Override
    public RelNode transform(int ruleSetIndex, RelTraitSet requiredOutputTraits, RelNode rel) {
        ensure(State.CONVERTED);
        // The index selects a program from the config; an index outside the list throws, and no
        // materializations or lattices are given.
        return config.getPrograms().get(ruleSetIndex).run(planner, rel, requiredOutputTraits,
                ImmutableList.of(), ImmutableList.of());
    }

    @Override
    public RelTraitSet getEmptyTraitSet() {
        ready();
        return planner.emptyTraitSet();
    }

    @Override
    public void close() {
        // The state returns to RESET, so the next parse, getTypeFactory or getEmptyTraitSet builds
        // a new type factory and planner.
        typeFactory = null;
        planner = null;
        validator = null;
        validatedNode = null;
        state = State.RESET;
    }

    @Override
    public void reset() {
        // Unlike close(), also clears the parameter count of the last conversion.
        close();
        dynamicParamCount = 0;
    }

    public PlannerSettings getPlannerSettings() {
        return plannerSettings;
    }

    public void setPlannerSettings(PlannerSettings plannerSettings) {
        this.plannerSettings = plannerSettings;
    }

    public int getDynamicParamCount() {
        return dynamicParamCount;
    }

    public void setDynamicParamCount(int dynamicParamCount) {
        this.dynamicParamCount = dynamicParamCount;
    }
}
