package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util
{
  private static final Logger LOG = LoggerFactory.getLogger(Util.class);

  /**
   * Strip trailing slash from input string
   *
   * @param s
   *          string to operate on
   * @return same string without a trailing slash
   */
  public static String stripTrailingSlash(String s)
  {
    return s.replaceAll("/$", "");
  }

  /**
   * Helper method that will convert a good response to the given pojo class using the Jackson mapper.
   * 
   * @param response
   *          - response from rest call
   * @param clazz
   *          - class of the pojo used as the 'T' for this method
   * @throws RESTError
   *           if the client returned an error
   */
  public static <T> T responseToPojo(Response response, Class<T> clazz, ObjectMapper objectMapper)
    throws RESTError
  {
    Object entity = (response == null) ? null : response.getEntity();
    if (response != null && (response.getStatus() < 200 || response.getStatus() >= 300)) {
      throw responseToRESTError(response, objectMapper);
    }
    
    if (entity == null)
    {
      return null;
    }
    else if (clazz.isInstance(entity))
    {
      return (T) entity;
    }
    else if (entity instanceof InputStream)
    {
    
      try
      {
        T result = objectMapper.readValue((InputStream) entity, clazz);
        return result;
    
      }
      catch (IOException e)
      {
        LOG.error("Could not convert Response to {} - {} due to IOException trying to read value", clazz.getName(),
          entity, e);
      }
    }
    else if (entity instanceof Map)
    {

      return objectMapper.convertValue(entity, clazz);
    }
    else
    {
      LOG.error("Could not convert Response to {} - {}", clazz.getName(), entity);
    }
    
    return null;
  }

  /**
   * Helper method that will convert a good response to a list of the given pojo class using the Jackson mapper.
   * 
   * @param response
   *          - response from rest call
   * @param clazz
   *          - class of the pojo used as the 'T' for this method
   * @throws RESTError
   *           if the client returned an error
   */
  public static <T> List<T> responseToListOfPojo(Response response, Class<T> clazz, ObjectMapper objectMapper)
    throws RESTError
  {
    if (response != null && (response.getStatus() < 200 || response.getStatus() >= 300)) {
      throw responseToRESTError(response, objectMapper);
    }
    Object entity =  (response == null) ? null : response.getEntity();
    List<T> res = new ArrayList<T>();
    if (entity == null)
    {
      return res;
    }
    else if (entity instanceof InputStream)
    {
      List<Map> listOfMaps;
      try
      {
        listOfMaps = objectMapper.readValue((InputStream) entity, List.class);
        for (Map m : listOfMaps)
        {
          res.add(objectMapper.convertValue(m, clazz));
        }
      }
      catch (IOException e)
      {
        LOG.error("Could not convert Response to {} - {} due to IOException trying to read value", clazz.getName(),
          entity, e);
      }
    }
    else if (entity instanceof List)
    {
      List<Map> listOfMaps = objectMapper.convertValue(entity, List.class);
      for (Map m : listOfMaps)
      {
        res.add(objectMapper.convertValue(m, clazz));
      }
    }
    else
    {
      LOG.error("Could not convert Response to {} - {}", clazz.getName(), entity);
    }
    return res;
  }

  public static RESTError responseToRESTError(Response response, ObjectMapper objectMapper)
  {
    try
    {
      byte[] entityError = IOUtils.toByteArray((InputStream) response.getEntity());

      //First parse to Map to figure out what kind of error this is
      Map<String, Object> restErrorMap = objectMapper.readValue(entityError, Map.class);
      if ("RESTValidationError".equals(restErrorMap.get("type")))
      {
        return objectMapper.readValue(entityError, RESTValidationError.class);
      }
      else
      {
        return objectMapper.readValue(entityError, RESTError.class);
      }
    }
    catch (IOException e)
    {
      LOG.error("Couldn't read RESTError from response", e);
      return new RESTError(response.getStatusInfo(), Errors.Unknown, e);
    }
  }
}
