/*
 * Turns call parameters into a Call; getSchemes lists the URI schemes it answers for.
 */
package com.ixsadex.cloud.api.call;

import com.ixsadex.apollo.common.models.CallParams;

public interface CallBuilder {

  Call build(CallParams callParams) throws Exception;

  String[] getSchemes();
}
