/*
 * Holds two visitors for SchemaProcessor that rewrite secret strings in place, one built on an
 * encryptor and one on a decryptor. Both share SecretVisitor, which applies its string function to
 * an object property or a map entry only when the value is a non-empty String and its schema is a
 * StringType carrying the secret hint.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import java.util.Map;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * Visitors that encrypt the secret strings of an object before it is stored, and decrypt them when
 * it is read.
 */
public class CryptoSchemaVisitors {

  private CryptoSchemaVisitors() {
  }

  private static class SecretVisitor extends SchemaProcessor.Visitor {
    private final UnaryOperator<String> transform;

    SecretVisitor(UnaryOperator<String> transform) {
      this.transform = transform;
    }

    @Override
    public void visitProperty(Object object, String name, @Nullable Object value, AccessibleProperty property, AnyType anyType) {
      if (isSecret(value, anyType)) {
        ReflectionUtils.setValueForProperty(object, property, name, transform.apply((String) value));
      }
    }

    @Override
    public void visitMapProperty(Map<String, Object> map, String key, @Nullable Object value, AnyType anyType) {
      if (isSecret(value, anyType)) {
        map.put(key, transform.apply((String) value));
      }
    }

    /**
     * Null, empty strings and non-string values are left unchanged, as are values whose schema is
     * a list or an object.
     */
    private static boolean isSecret(Object value, AnyType anyType) {
      return value instanceof String && !((String) value).isEmpty()
             && anyType instanceof StringType && ((StringType) anyType).isEncrypted();
    }
  }

  public static class EncryptingVisitor extends SecretVisitor {
    public EncryptingVisitor(StringEncryptor encryptor) {
      super(encryptor::encrypt);
    }
  }

  public static class DecryptingVisitor extends SecretVisitor {
    public DecryptingVisitor(StringDecryptor decryptor) {
      super(decryptor::decrypt);
    }
  }
}
