/*
 * Models a replacement of a document's ACL list, with a flag to apply it to the document's
 * children as well; built through the nested Builder.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the access control list of an indexed document, optionally of its children too.
 */
public class DocumentAcl implements EmittedItem {

  private final String id;
  private final List<String> acls;
  private final boolean updateChildren;

  /**
   * Takes the builder's ACL list itself rather than a copy.
   */
  private DocumentAcl(Builder b) {
    this.id = b.id;
    this.acls = b.acls;
    this.updateChildren = b.updateChildren;
  }

  public static Builder builder(String documentId) {
    return new Builder(documentId);
  }

  /**
   * The id of the document whose ACLs are replaced.
   */
  @Override
  public String getId() {
    return id;
  }

  public List<String> getAcls() {
    return acls;
  }

  public boolean isUpdateChildren() {
    return updateChildren;
  }

  @Override
  public String toString() {
    return "DocumentAcl{id='" + id + "', acls=" + acls + ", updateChildren=" + updateChildren + '}';
  }

  public static class Builder {

    private final String id;
    /**
     * Starts empty, and withAcls appends to it, so a replacement built without any withAcls call
     * carries an empty list.
     */
    private final List<String> acls = new ArrayList<>();
    private boolean updateChildren;

    private Builder(String id) {
      this.id = id;
    }

    /**
     * Adds all given entries, keeping order and duplicates; a null list throws
     * NullPointerException.
     */
    public Builder withAcls(List<String> acls) {
      this.acls.addAll(acls);
      return this;
    }

    public Builder withUpdateChildren(boolean updateChildren) {
      this.updateChildren = updateChildren;
      return this;
    }

    public DocumentAcl build() {
      return new DocumentAcl(this);
    }
  }
}
