/*
 * Builds the request for the /logger endpoint, which sets log levels for a list of ranks. The
 * ranks and level map are stored as given. At encoding time they are wrapped with a fresh options
 * map marked as coming from SQL, and then Avro-encoded.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.logger_request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetLoggerOp extends EndpointOperatorBase
{

    final List<Integer> ranks;
    final Map<String, String> levelInfo;

    public SetLoggerOp(Integer id, EndpointOperator input, List<Integer> ranks,
            Map<String, String> levelInfo)
    {
        super(id, input, false);
        this.ranks = ranks;
        this.levelInfo = levelInfo;
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/logger";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        // Options are built anew on each call and hold only the SQL-origin flag, because the
        // constructor hands no options to the base class.
        Map<String, String> options    = new HashMap<String, String>();
        options.put("sql_origin_request", "true");
        logger_request logRequest = new logger_request(ranks, levelInfo, options);

        byte[] encodedRequest = Avro.encode(logRequest).array();
        return encodedRequest;
    }

    @Override
    public String toString()
    {
        return "logger( ranks = " + ranks.toString() + ",  log_info="
                + levelInfo.toString();
    }

    public Map<String, String> getLevelInfo() {
        return levelInfo;
    }

}
