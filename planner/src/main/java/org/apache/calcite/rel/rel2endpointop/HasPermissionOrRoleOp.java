/*
 * Builds a check of whether a principal holds a role or a permission, using the role form only
 * when the object type equals "role" exactly. The endpoint name, the encoded request and the JSON
 * description each make that test separately, so any change to which object types count as a role
 * must be made in all three.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.HasPermissionRequest;
import com.midadex.protocol.HasRoleRequest;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class HasPermissionOrRoleOp extends EndpointOperatorBase {

    /**
     * Public and final, so callers read these values directly but cannot change them after
     * construction.
     */
    public final String m_principal;
    public final String m_object;
    public final String m_object_type;
    public final String m_permission;

    public HasPermissionOrRoleOp(Integer id, String principal, String object,
                                  String object_type, String permission,
                                  Map<String, String> options) {
        super(id, null,
              options, false);

        m_principal   = principal;
        m_object      = object;
        m_object_type = object_type;
        m_permission  = permission;
    }

    @Override
    public String getEndpointOperatorName() {
        // The comparison is case-sensitive, and a null object type throws NullPointerException
        // here and in the two methods below.
        return (m_object_type.equals("role") ? "/has/role" : "/has/permission");
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        byte[] encodedRequest;

        if(m_object_type.equals("role")) {
            // Unlike the grant and revoke role requests, this one takes the principal first and
            // the role second.
            HasRoleRequest hasRoleRequest =
                    new HasRoleRequest(m_principal, m_object, options);
            encodedRequest = Avro.encode(hasRoleRequest).array();
        }
        else {
            HasPermissionRequest hasPermissionRequest =
                    new HasPermissionRequest(m_principal, m_object, m_object_type, m_permission, options);
            encodedRequest = Avro.encode(hasPermissionRequest).array();
        }

        return encodedRequest;
    }

    @Override
    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();

        // The role form leaves out object type and permission, which the role request does not
        // carry.
        if(m_object_type.equals("role")) {
            DDLInfoMap.put("Endpoint", "/has/role");
            DDLInfoMap.put("principal", m_principal);
            DDLInfoMap.put("role", m_object);
            DDLInfoMap.put("options", options);
        }
        else {
            DDLInfoMap.put("Endpoint", "/has/permission");
            DDLInfoMap.put("principal", m_principal);
            DDLInfoMap.put("object", m_object);
            DDLInfoMap.put("object_type", m_object_type);
            DDLInfoMap.put("permission", m_permission);
            DDLInfoMap.put("options", options);
        }

        return jsonBuilder.toJsonString( DDLInfoMap );
    }

} // end class HasPermissionOrRoleOp
