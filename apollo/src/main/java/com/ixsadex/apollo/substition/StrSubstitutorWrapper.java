package com.ixsadex.apollo.substition;

import org.apache.commons.configuration.interpol.ConfigurationInterpolator;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.lang.text.StrSubstitutor;

/**
 * A commons-lang {@link StrSubstitutor} (as configurations use) that does its substitutions with a
 * commons-text StringSubstitutor, e.g. to support default values ("${key:-default}").
 */
public class StrSubstitutorWrapper extends StrSubstitutor {

  private final org.apache.commons.text.StringSubstitutor delegate;

  public StrSubstitutorWrapper(org.apache.commons.text.StringSubstitutor delegate, ConfigurationInterpolator interpolator) {
    super(interpolator);
    this.delegate = delegate;
  }

  @Override
  protected boolean substitute(StrBuilder buf, int offset, int length) {
    String source = buf.substring(offset, offset + length);
    String result = delegate.replace(source);
    if (result == null || result.equals(source)) {
      return false;
    }
    buf.replace(offset, offset + length, result);
    return true;
  }
}
