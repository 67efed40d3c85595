/*
 * Merges an optional second JWT, the app permission token, into a request that is already
 * authenticated by a bearer JWT. The app token is decoded and converted into a
 * JwtAuthenticationToken with the injected decoder and converter. It is accepted only when its
 * subject and iss claims equal those of the authorisation token. The two authority lists are then
 * combined into a FusionAuthenticationToken that also keeps the raw app token. A missing token, a
 * parse failure or a mismatch each fall back to wrapping the authorisation token unchanged.
 */
package com.ixsadex.cloud.security;

import com.ixsadex.apollo.security.GlobPermission;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.util.StringUtils;

public class JWTAppPermissionConverter {
  private static Logger log = LoggerFactory.getLogger(JWTAppPermissionConverter.class);

  private final JwtDecoder jwtDecoder;
  private final JwtAuthenticationConverter jwtAuthenticationConverter;


  public JWTAppPermissionConverter(JwtDecoder jwtDecoder, JwtAuthenticationConverter jwtAuthenticationConverter) {
    this.jwtDecoder = jwtDecoder;
    this.jwtAuthenticationConverter = jwtAuthenticationConverter;
  }

  /**
   * Only the path where decoding succeeds and both the subject and the iss checks pass returns
   * merged authorities. A missing header, a JwtException or either mismatch is logged and ends at
   * the final wrap.
   */
  public FusionAuthenticationToken processPermissionToken(JwtAuthenticationToken authorisationToken, String appPermissionsToken) {
    if (!StringUtils.isEmpty(appPermissionsToken)) {
      log.debug("Parsing application permissions");
      try {
        Jwt jwt = jwtDecoder.decode(appPermissionsToken);
        JwtAuthenticationToken token = (JwtAuthenticationToken)jwtAuthenticationConverter.convert(jwt);
        // A permission token issued for another subject is ignored, so its permissions never
        // attach to this user.
        if (!token.getToken().getSubject().equals(authorisationToken.getToken().getSubject())){
          log.warn("Subject in Authorisation token doesn't match subject in app permission token");
        } else {
          if (!token.getToken().getClaimAsString("iss").equals(authorisationToken.getToken().getClaimAsString("iss"))) {
            log.warn("Issuer of Authorisation token doesn't match issuer of app permission token");
          } else {
            List<GrantedAuthority> combinedList = combineAuthorityLists(authorisationToken, token);
            // The raw app token value is stored so ServiceAccountInterceptor can forward it as the
            // x-app-permission-token header on outgoing calls.
            return FusionAuthenticationToken.createFrom(authorisationToken, combinedList, token.getToken().getTokenValue() );
          }
        }
      } catch (JwtException e) {
        log.warn("Couldn't parse app permission token {}", e.getMessage());
      }
    } else {
      log.trace("No app permission header found");
    }
    return FusionAuthenticationToken.wrap(authorisationToken);
  }

  /**
   * An empty authority name marks a role that holds loose permissions, as JWTAuthzConverter builds
   * them. Named roles of the original token are kept and its empty-named roles are removed. One
   * empty-named role is then added, holding the permissions of every authority of the app token
   * first, followed by those of the removed roles. Example: original [admin, ""(p1)] with app
   * token [""(p2)] gives [admin, ""(p2, p1)].
   */
  private List<GrantedAuthority> combineAuthorityLists(JwtAuthenticationToken originalToken, JwtAuthenticationToken token) {
    List<GrantedAuthority> result = new LinkedList<>(originalToken.getAuthorities());
    List<JWTRole> permissionsRole = result.stream().map(r->(JWTRole)r).filter(r -> r.getAuthority().equals("")).collect(Collectors.toList());
    result.removeAll(permissionsRole);
    List<GlobPermission> combined = new ArrayList<>();
    token.getAuthorities().stream().map(x->(JWTRole)x).flatMap(x->x.permissions.stream()).forEach(combined::add);
    permissionsRole.stream().flatMap(x->x.permissions.stream()).forEach(combined::add);
    // When neither token carries permissions, no empty-named role is added at all.
    if (!combined.isEmpty()) {
      result.add(new JWTRole("", combined));
    }
    return result;
  }

}
