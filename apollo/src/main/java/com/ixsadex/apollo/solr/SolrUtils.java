package com.ixsadex.apollo.solr;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.EnumeratedField;
import com.ixsadex.apollo.common.error.BlobErrors;
import com.ixsadex.apollo.common.error.ErrorType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;

public class SolrUtils {

  /**
   * @see #extracts(EnumeratedField) for details on behavior
   */
  public static class Extractor {
    private final SolrInputDocument document;

    public Extractor(SolrInputDocument document) {
      this.document = document;
    }

    /**
     * Attempts to extract a String from the document for the given field, first validating
     * that the field exists or the given field is optional.
     *
     * The returned value is the string representation of the document's field value.
     *
     * @param field             the field to extract
     * @return                  the value for the document, or null if the optional field is missing
     * @throws IOException       if the field is required but missing
     */
    public String extracts(EnumeratedField field) throws IOException {
      return extracts(field, Optional.absent());
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public String extracts(EnumeratedField field, String alternate) throws IOException {
      return extracts(field, Optional.of(alternate));
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public String extracts(EnumeratedField field, Optional<String> alternate) throws IOException {
      validateFieldRequired(field);
      if (alternate.isPresent() && !document.containsKey(field.getFieldName())) {
        return alternate.get();
      }
      if (!document.containsKey(field.getFieldName())) {
        return null;
      }
      return document.getFieldValue(field.getFieldName()).toString();
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Integer extracti(EnumeratedField field) throws IOException {
      return extracti(field, Optional.absent());
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Integer extracti(EnumeratedField field, Integer alternate) throws IOException {
      return extracti(field, Optional.of(alternate));
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Integer extracti(EnumeratedField field, Optional<Integer> alternate) throws IOException {
      validateFieldRequired(field);
      if (alternate.isPresent() && !document.containsKey(field.getFieldName())) {
        return alternate.get();
      }
      if (!document.containsKey(field.getFieldName())) {
        return null;
      }
      try {
        return Integer.parseInt(String.valueOf(document.getFieldValue(field.getFieldName())));
      } catch (NumberFormatException nfe) {
        throw new IOException("Exception parsing "+field.getPrettyName()+": "+nfe);
      }
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Long extractl(EnumeratedField field) throws IOException {
      return extractl(field, Optional.absent());
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Long extractl(EnumeratedField field, Long alternate) throws IOException {
      return extractl(field, Optional.of(alternate));
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Long extractl(EnumeratedField field, Optional<Long> alternate) throws IOException {
      validateFieldRequired(field);
      if (alternate.isPresent() && !document.containsKey(field.getFieldName())) {
        return alternate.get();
      }
      if (!document.containsKey(field.getFieldName())) {
        return null;
      }
      try {
        return Long.parseLong(String.valueOf(document.getFieldValue(field.getFieldName())));
      } catch (NumberFormatException nfe) {
        throw new IOException("Exception parsing "+field.getPrettyName()+": "+nfe);
      }
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Date extractd(EnumeratedField field) throws IOException {
      return extractd(field, Optional.absent());
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Date extractd(EnumeratedField field, Date alternate) throws IOException {
      return extractd(field, Optional.of(alternate));
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Date extractd(EnumeratedField field, Optional<Date> alternate) throws IOException {
      validateFieldRequired(field);
      if (alternate.isPresent() && !document.containsKey(field.getFieldName())) {
        return alternate.get();
      }
      if (!document.containsKey(field.getFieldName())) {
        return null;
      }
      try {
        return (Date) document.getFieldValue(field.getFieldName());
      } catch (Exception e) {
        throw new IOException("Exception getting "+field.getPrettyName()+": "+e);
      }
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Collection<? extends Object> extractc(EnumeratedField field) throws IOException {
      return extractc(field, Optional.absent());
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Collection<? extends Object> extractc(EnumeratedField field, Collection<? extends Object> alternate) throws IOException {
      return extractc(field, Optional.of(alternate));
    }

    /**
     * @see #extracts(EnumeratedField)
     */
    public Collection<? extends Object> extractc(EnumeratedField field, Optional<Collection<? extends Object>> alternate) throws IOException {
      validateFieldRequired(field);
      if (alternate.isPresent() && !document.containsKey(field.getFieldName())) {
        return alternate.get();
      }
      if (!document.containsKey(field.getFieldName())) {
        return null;
      }
      return document.getFieldValues(field.getFieldName());
    }

    /**
     * Convenience method that just encapsulates the "throw an exception if missing" kind of checks that a lot of methods are doing
     * @param field   the field to validate
     * @throws IOException   if the field is required but missing
     */
    private void validateFieldRequired(EnumeratedField field) throws IOException {
      if (!document.containsKey(field.getFieldName()) && field.isRequired()) {
        throw new IOException("Missing '"+field.getPrettyName()+"' field.");
      }
    }
  }



  /**
   * Takes the result of a failed operation where we are trying to convert a solr exception into a fusion exception. The fusion exception has to take an ErrorType
   * to make it easier to handle the api response. However, in case of 409, we dont want the response to be reported as a server error. If any of its causes
   * is a RemoteSolrException whose code() is 409, then this method
   * will convert the Solr exception into a fusion exception with an error type that returns client error.
   * @param e                           The cloud solr server route exception
   * @param exceptionClazz              Our custom exception class that extends SolrStoredFusionException
   * @param errorType                   The error type to use to return fusion client error
   * @param msg                         The message for the exception
   * @param generalErrorType            Not used; server errors use BlobErrors.General
   * @param generalMsg                  Not used; server errors use msg
   * @param <E>                         The custom exception type that extends SolrStoredFusionException
   * @return                            Our custom exception type that extends SolrStoredFusionException
   * @throws NoSuchMethodException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   * @throws InstantiationException
   */
  public static <E extends SolrStoredFusionException> E convertRouteExceptionToException(CloudSolrClient.RouteException e, Class<E> exceptionClazz, ErrorType errorType,
                                                                                           String msg, ErrorType generalErrorType, String generalMsg)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
    NamedList<Throwable> throwables = e.getThrowables();
    if (null != throwables) {
      for (Map.Entry<String, Throwable> throwableEntry : throwables) {
        if (throwableEntry.getValue() instanceof HttpSolrClient.RemoteSolrException) {
          HttpSolrClient.RemoteSolrException remoteSolrException = (HttpSolrClient.RemoteSolrException) throwableEntry.getValue();
          if (409 == remoteSolrException.code()) {
            return exceptionClazz.getConstructor(ErrorType.class, String.class, Throwable.class).newInstance(errorType, msg, e);
          }
        }
      }
    }
    return exceptionClazz.getConstructor(ErrorType.class, String.class, Throwable.class).newInstance(BlobErrors.General, msg, e);
  }

  public static Optional<Long> addAndCommitDocument(final SolrClient solrClient, final SolrInputDocument solrDocument, final boolean commit)
      throws IOException, SolrServerException {
    Optional<Long> version = addAndReturnVersion(solrClient, solrDocument);
    if (commit) solrClient.commit();
    return version;
  }

  public static Optional<Long> addAndReturnVersion(final SolrClient solrClient, final SolrInputDocument solrDocument)
      throws IOException, SolrServerException
  {

    UpdateRequest updateRequest = new UpdateRequest();

    updateRequest.add(solrDocument);
    //The versions parameter will force the version of the document back on the response so we know what its new version is
    updateRequest.setParam("versions", Boolean.TRUE.toString());
    UpdateResponse resp = updateRequest.process(solrClient);

    Object addsObj = resp.getResponse().get("adds");
    if (addsObj instanceof NamedList) {
      NamedList addsNl = (NamedList)addsObj;
      Object verObj = addsNl.getVal(0);
      if (verObj instanceof Long) {
        return Optional.of((Long) verObj);
      }
    }
    return Optional.absent();
  }

  public static void removeAndCommitDocument(final SolrClient server, final String id, final long version, final boolean commit) throws IOException, SolrServerException
  {
    UpdateRequest deleteUpdateRequest = new UpdateRequest();
    deleteUpdateRequest.deleteById(id, version);
    deleteUpdateRequest.process(server);

    if (commit) server.commit();
  }

  public static SolrInputDocument convertToSolrInputDocument(SolrDocument solrDocument,
                                                             Optional<Set<String>> optionalSkipFieldNameSet) {
    Preconditions.checkNotNull(optionalSkipFieldNameSet);
    SolrInputDocument solrInputDocument = new SolrInputDocument();

    for (String fieldName : solrDocument.getFieldNames()) {
      // Skip any during conversion back to input document
      if (optionalSkipFieldNameSet.isPresent() && optionalSkipFieldNameSet.get().contains(fieldName)) {
        continue;
      }
      solrInputDocument.setField(fieldName, solrDocument.getFieldValue(fieldName));
    }
    if(solrDocument.hasChildDocuments()){
      for(SolrDocument childDocument : solrDocument.getChildDocuments()){
        solrInputDocument.addChildDocument(convertToSolrInputDocument(childDocument, optionalSkipFieldNameSet));
      }
    }
    return solrInputDocument;
  }

  public static SolrDocument convertToSolrDocument(SolrInputDocument solrInputDocument,
                                                   Optional<Set<String>> optionalSkipFieldNameSet) {
    Preconditions.checkNotNull(optionalSkipFieldNameSet);
    SolrDocument solrDocument = new SolrDocument();

    for (String fieldName : solrInputDocument.getFieldNames()) {
      // Skip any listed fields during conversion to document
      if (optionalSkipFieldNameSet.isPresent() && optionalSkipFieldNameSet.get().contains(fieldName)) {
        continue;
      }
      solrDocument.setField(fieldName, solrInputDocument.getField(fieldName).getValue());
    }
    if(solrInputDocument.hasChildDocuments()){
      for(SolrInputDocument childInputDocument : solrInputDocument.getChildDocuments()){
        solrDocument.addChildDocument(convertToSolrDocument(childInputDocument, optionalSkipFieldNameSet));
      }
    }
    return solrDocument;
  }
}
