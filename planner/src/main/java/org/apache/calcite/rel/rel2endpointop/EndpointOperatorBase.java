/*
 * Holds the state that endpoint operators share: an id, primary and subquery inputs, options,
 * operator options and input table names. Every constructor leads into the list-based one, which
 * drops null inputs and starts with a new options map into which the caller's options are copied.
 * Subclasses supply the endpoint name and the encoded request, because the base returns null for
 * both and for the output table. getInputsList, getOperatorOptions and replaceInputTableName
 * derive ids, flags and renamed table names from this shared state.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.MidaDexException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class EndpointOperatorBase implements EndpointOperator {

    /**
     * getInputsList treats an input whose id is -1 as having no id and skips it.
     */
    public Integer                         id;
    public boolean                         isParametrized;
    public List<EndpointOperator>          inputs;
    public List<EndpointOperator>          ssqInputs; // List of operators corresponding to the sub query inputs, if any.
    /**
     * Constructors copy entries into a new map, so the caller's map stays separate; setOptions
     * instead installs the given map itself.
     */
    public Map<String, String>             options;
    /**
     * Created on first use by getOperatorOptions unless set beforehand.
     */
    public Map<String, String>             operatorOptions;

    /**
     * Order matters: subclasses that name a single table read index 0.
     */
    protected List<String>                 inputTableNames = new ArrayList<>();

    EndpointOperatorBase(Integer id, EndpointOperator input, Map<String, String> options, boolean isParametrized ) {
        // The delegated constructor has already set options to a new map, so putAll here fills
        // that map.
        this( id, (input == null) ? null : ImmutableList.of( input ), null, isParametrized );
        if (options != null && !options.isEmpty()) {
            this.options.putAll( options );
        }
    }

    EndpointOperatorBase(Integer id, EndpointOperator input, boolean isParametrized ) {
        this( id, (input == null) ? null : ImmutableList.of( input ), null, isParametrized );
        // Replaces the map the delegated constructor made with another empty one, so the operator
        // starts with no options.
        options = new HashMap<>(  );
    }

    EndpointOperatorBase(Integer id, List<EndpointOperator> inputs, List<EndpointOperator> ssqInputs, Map<String, String> options, boolean isParametrized ) {
        this( id, inputs, ssqInputs, isParametrized );
        if (options != null && !options.isEmpty()) {
            this.options.putAll( options );
        }
    }

    EndpointOperatorBase(Integer id, List<EndpointOperator> inputs, List<EndpointOperator> ssqInputs, boolean isParametrized ) {
        this.id = id;
        // Null entries are dropped and order is kept, so [a, null, b] becomes [a, b]; a null list
        // stays null.
        this.inputs  = (inputs != null) ? inputs.parallelStream().filter(Objects::nonNull).collect( Collectors.toList()) : null ;
        this.ssqInputs  = (ssqInputs != null) ? ssqInputs.parallelStream().filter(Objects::nonNull).collect( Collectors.toList()) : null ;
        this.isParametrized = isParametrized;
        options = new HashMap<>();
    }

    @Override
    public void accept(final EndpointOpVisitor visitor) { visitor.visit( this ); }

    @Override
    public Integer getEndpointOperatorId() {
        return id;
    }

    @Override
    public String getEndpointOperatorName() {
        return null;
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        return null;
    }

    @Override
    public String getOutputTableName() {
        return null;
    }

    @Override
    public EndpointOperator getInput() {
        // With zero inputs, or with two or more, this returns null, so joins and set operations
        // must be read through getInputs.
        if( ( inputs == null ) || ( inputs.size() == 0) ){
            return null;
        } else if ( inputs.size() == 1 ){
            return inputs.get( 0 );
        } else {
            return null;
        }
    }

    @Override
    public void setInputs(List<EndpointOperator> endpointOperators) {
        // Appends to whatever is already there; calling it twice doubles the entries.
        if( inputs == null ){
            inputs = new ArrayList<>();
        }
        inputs.addAll( endpointOperators );
    }

    @Override
    public void setSsqInputs(List<EndpointOperator> newInputs){
        if (ssqInputs == null){
            ssqInputs = new ArrayList<>();
        }
        ssqInputs.addAll(newInputs);
    }

    @Override
    public List<EndpointOperator> getInputs() {
        // Returns a filtered copy, so changes to the returned list do not reach this operator.
        return (inputs == null) ? null : inputs.parallelStream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public List<EndpointOperator> getSsqInputs() {
        return (ssqInputs == null) ? null : ssqInputs.parallelStream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public List<Integer> getInputsList() {
        List<Integer> inputsList = new ArrayList<>();

        // Subquery ids come first, whatever their value; main inputs follow, skipping ScanOp
        // inputs and any input whose id is -1.
        if( ssqInputs != null && ssqInputs.size() > 0 ){

            for (EndpointOperator input : ssqInputs){
                inputsList.add( input.getEndpointOperatorId() );
            }
        }

        if( inputs != null && inputs.size() > 0 ){
            for ( EndpointOperator input : inputs ){
                if( input instanceof ScanOp )
                    continue;

                Integer id = input.getEndpointOperatorId();

                if ( id == -1 )
                    continue;
                inputsList.add( input.getEndpointOperatorId() );
            }

    }
        // Example: a filter over a single scan leaves the list empty, so it returns [-1]; a
        // subquery with id 4 plus a main input with id 7 gives [4, 7].
        if( inputsList.isEmpty() )
            inputsList.add( -1 );

        return inputsList;
    }

    @Override
    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        // The map is kept after its first creation, so the flag below stays in it across calls.
        if( operatorOptions == null ) {
            operatorOptions = new HashMap<>();
        }
        if( ssqInputs != null && ssqInputs.size() > 0){
            // Any subquery input adds replace_ssq_by_tag=true; this method does not remove the
            // entry later.
            operatorOptions.put("replace_ssq_by_tag", "true");
        }
        return operatorOptions;
    }

    @Override
    public void setOperatorOptions(Map<String, String> operatorOptions) {
        this.operatorOptions = operatorOptions;
    }

    @Override
    public boolean isMaterialized() {
        return false;
    }

    @Override
    public boolean isPerpetualOp() {
        return false;
    }

    @Override
    public boolean isParametrized() {
        return isParametrized;
    }

    @Override
    public void setOperatorId(Integer id) {
        this.id = id;
    }

    @Override
    public void addOptions(Map<String, String> options) {

        // setOptions may have installed null, so a map is created before merging.
        if( this.options == null ){
            this.options = new HashMap<>();
        }

        this.options.putAll( options );
    }

    @Override
    public void replaceInputTableName(String oldTableName, String newTableName) {
        // Example with old name "t" and new name "s": "t" becomes "s", "t x" becomes "s x", "a.t"
        // becomes "a.s", and "tt" is unchanged, because the last branch replaces only whole-word
        // matches.
        for( int i = 0; i < inputTableNames.size(); i ++) {
            String entry = inputTableNames.get( i );
            // Null entries are left as they are.
            if( entry == null ) {
                continue;
            }
            if( entry.equals( oldTableName ) ) {
                inputTableNames.set(i, newTableName );
            }
            else if( entry.startsWith( oldTableName + " ") ) {
                inputTableNames.set( i, newTableName +
                                     entry.substring( oldTableName.length() ) );
            }
            else if( entry.contains( oldTableName ) ) {
                // Quoting makes the old name match literally and keeps any $ or \ in the new name
                // from being read as group references.
                inputTableNames.set(i, entry.replaceAll("(?<!\\w)" + Pattern.quote( oldTableName ) + "(?!\\w)",
                                                        Matcher.quoteReplacement( newTableName ) ));
            }
        }
    }
}
