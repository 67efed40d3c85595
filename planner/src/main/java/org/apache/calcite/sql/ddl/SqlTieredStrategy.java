/*
 * Holds a tiered-strategy clause made of an optional column list, a list of node pairs and an
 * optional predicate. toString renders these back to SQL text with a pretty writer. It writes a
 * COLUMNS list, then a parenthesised list of the pairs, then a WHERE clause, and skips any part
 * that is null or empty. Columns and predicate can be replaced through setters, while the pair
 * list is fixed at construction and has no accessor.
 */
package org.apache.calcite.sql.ddl;

import java.util.List;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.dialect.TalrotixSqlDialect;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.pretty.SqlPrettyWriter;
import org.apache.calcite.util.Pair;

public class SqlTieredStrategy
{
    private List<SqlNode> columnNames;
    /**
     * The pairs are raw, and toString reads each one as a pair of SqlNodes with a nullable right
     * side.
     */
    private final List<Pair> tierPriorities;
    private SqlNode  predicate;

    public SqlTieredStrategy(final List<SqlNode> columnNames,
                             final List<Pair> tierPriorities,
                             final SqlNode  predicate)
    {
        this.columnNames         = columnNames;
        this.tierPriorities      = tierPriorities;
        this.predicate           = predicate;
    }


    public List<SqlNode> getColumnNames()
    {
        return columnNames;
    }


    public SqlNode getPredicate()
    {
        return predicate;
    }


    public void setColumnNames(List<SqlNode> columnNames)
    {
        this.columnNames = columnNames;
    }


    public void setPredicate(SqlNode predicate)
    {
        this.predicate = predicate;
    }


    @Override
    public String toString()
    {
        SqlPrettyWriter sqlWriter = new SqlPrettyWriter(TalrotixSqlDialect.DEFAULT);
        // Identifiers are printed without quotes.
        sqlWriter.setQuoteAllIdentifiers(false);
        
        // Unparse the column names list
        if(( columnNames != null ) && ( columnNames.size() > 0 ))
        {
            new SqlNodeList(columnNames, SqlParserPos.ZERO);
            // Each entry prints only the last part of its name, so t.c prints as c.
            sqlWriter.keyword("COLUMNS ");

            for (int i = 0; i < columnNames.size(); i++ )
            {
                if(i > 0)
                {
                    sqlWriter.print(", ");
                }

                SqlIdentifier name = null;

                // For an AS call the first operand is used when it is an identifier, so t.c AS x
                // prints as c rather than the alias.
                if((columnNames.get(i).getKind() == SqlKind.AS) && 
                    (((SqlCall)columnNames.get(i)).getOperandList().get(0) instanceof SqlIdentifier))
                {
                    name = (SqlIdentifier)(((SqlCall)columnNames.get(i)).getOperandList().get(0));
                }
                else if((columnNames.get(i) instanceof SqlIdentifier))
                {
                    name = (SqlIdentifier)columnNames.get(i);
                }

                if( name != null)
                    sqlWriter.print(name.names.get(name.names.size()-1));
            }         
        }

        // Pairs print as left, then a space, then right, separated by commas, so two pairs render
        // as "(a p,b q)".
        if (( tierPriorities != null ) && ( tierPriorities.size() > 0 ))
        {
            sqlWriter.print("(");
            int i=0;    
            // Each pair is assumed to hold SqlNodes, and any other content fails with a
            // ClassCastException when it is read.
            for (Pair<SqlNode, SqlNode> priority : tierPriorities)
            {
                priority.left.unparse(sqlWriter, 0, 0);
                sqlWriter.print(" ");
               
                // When the right side is null the space before it is still written.
                if(priority.right != null)
                    priority.right.unparse(sqlWriter, 0, 0);

                if(i+1 < tierPriorities.size())   // Separate all but the last priority
                    sqlWriter.print(",");
                i++;
            }
            sqlWriter.print(")");
        }
        
        // Unparse the WHERE clause
        if (predicate != null)
        {
            sqlWriter.keyword("WHERE ");
            // A string-literal predicate is printed as its value without quotes, while any other
            // node is unparsed as SQL.
            if( predicate instanceof SqlCharStringLiteral )
                sqlWriter.print(((SqlCharStringLiteral) predicate).toValue());
            else 
                predicate.unparse(sqlWriter, 0, 0);
        }
        return sqlWriter.toString();
    }

}
