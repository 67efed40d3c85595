/*
 * Builds a grant or revoke step for a principal, picking one of four requests from two inputs: the
 * revoke flag and whether the object type is exactly "role". getEndpointOperatorName and
 * getAvroEncodedRequest branch on these two tests in the same order, so the path and the request
 * body always match.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.GrantPermissionRequest;
import com.midadex.protocol.GrantRoleRequest;
import com.midadex.protocol.RevokePermissionRequest;
import com.midadex.protocol.RevokeRoleRequest;

import java.util.Map;

public class GrantOrRevokeOp extends EndpointOperatorBase {

    String m_principal;
    String m_object;
    String m_object_type;
    String m_permission;

    boolean m_is_revoke;

    public GrantOrRevokeOp(Integer id, String principal, String object,
                           String object_type, String permission,
                           Map<String, String> options,
                           boolean is_revoke) {
        // No input operator and a fixed false parametrized flag, so the step depends on no earlier
        // step.
        super(id, null, options, false);
        m_principal   = principal;
        m_object      = object;
        m_object_type = object_type;
        m_permission  = permission;
        m_is_revoke   = is_revoke;
    }

    @Override
    public String getEndpointOperatorName() {
        // The comparison is case-sensitive, so "ROLE" takes the permission path. A null object
        // type throws NullPointerException.
        if(m_is_revoke)
            return (m_object_type.equals("role") ? "/revoke/role" : "/revoke/permission");
        else
            return (m_object_type.equals("role") ? "/grant/role" : "/grant/permission");
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        byte[] encodedRequest;

        if(m_is_revoke) {

            if(m_object_type.equals("role")) {
                // Role requests put the role (m_object) before the principal and carry no object
                // type or permission. Permission requests put the principal first.
                RevokeRoleRequest revokeRoleRequest = new RevokeRoleRequest(m_object, m_principal, options);
                encodedRequest = Avro.encode(revokeRoleRequest).array();
            }
            else {
                RevokePermissionRequest revokePermissionRequest =
                        new RevokePermissionRequest(m_principal, m_object, m_object_type, m_permission, options);
                encodedRequest = Avro.encode(revokePermissionRequest).array();
            }

        } else {

            if(m_object_type.equals("role")) {
                GrantRoleRequest grantRoleRequest = new GrantRoleRequest(m_object, m_principal, options);
                encodedRequest = Avro.encode(grantRoleRequest).array();
            }
            else {
                GrantPermissionRequest grantPermissionTableRequest =
                        new GrantPermissionRequest(m_principal, m_object, m_object_type, m_permission, options);
                encodedRequest = Avro.encode(grantPermissionTableRequest).array();
            }

        }

        return encodedRequest;
    }
}
