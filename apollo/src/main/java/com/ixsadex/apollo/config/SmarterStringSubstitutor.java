package com.ixsadex.apollo.config;

import com.ixsadex.apollo.substition.StrSubstitutorWrapper;

import org.apache.commons.configuration.interpol.ConfigurationInterpolator;
import org.apache.commons.text.StringSubstitutor;

/**
 * A StringSubstitutor that resolves variables through the lookups of a ConfigurationInterpolator.
 *
 * Variables are in the format ${...}, e.g. "${user.dir}"
 *
 * The lookup string is the content between the braces
 */
public class SmarterStringSubstitutor extends StrSubstitutorWrapper {

    public SmarterStringSubstitutor(ConfigurationInterpolator interpolator){
        super(new StringSubstitutor(key -> {
            Object prop = interpolator.lookup(key);
            return prop != null ? prop.toString() : null;
        }), interpolator);
    }

}
