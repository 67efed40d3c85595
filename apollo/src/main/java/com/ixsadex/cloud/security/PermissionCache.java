package com.ixsadex.cloud.security;

import com.ixsadex.apollo.security.GlobPermission;

import java.util.List;

import org.springframework.security.oauth2.jwt.Jwt;

public interface PermissionCache {

  //claim in token that stores version of the latest permission set. Used to detect if token needs to be updated
  //in PermissionCache
  static public final String PERMISSION_VERSION_CLAIM = "permissions_vs";

  public default void updateVersion(Jwt jwt){

  }

  List<GlobPermission> getPermissionsOfRole(String role);
}
