/*
 * Sets up a step that registers a procedure with "/create/proc" by name, mode, command and command
 * arguments. The file list is not part of the Avro request; it travels separately through
 * getOperatorOptions, together with the replaceable flag. The step produces no output table.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateProcRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class CreateProcOp extends EndpointOperatorBase {
    String name;
    String mode;
    String command;
    List<String> command_args;
    List<String> files_list;
    boolean replaceable;


    public CreateProcOp(Integer execStepNum, EndpointOperator input, String name, String mode, String command,
                        List<String> command_args, List<String> files_list, boolean replaceable, Map<String, String> options) {
        super(execStepNum, input, options, false);


        this.name = name;
        this.mode = mode;
        this.command = command;
        this.command_args = command_args;
        this.files_list = files_list;
        this.replaceable = replaceable;
    }

    @Override
    public String getEndpointOperatorName() {
        return "/create/proc";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // The third request argument is always null.
        CreateProcRequest createProcRequest = new CreateProcRequest(this.name, this.mode, null, this.command, this.command_args, this.options);
        byte[] encodedRequest = Avro.encode(createProcRequest).array();

        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        return null;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        Map<String, String> operatorOptions = new HashMap<>();
        // Joins the files with commas, so ["a.py", "b.py"] becomes "a.py,b.py" and an empty list
        // becomes "". files_list must be non-null, because String.join throws on null.
        operatorOptions.put("file_paths", String.join(",", this.files_list));

        if (replaceable) {
            operatorOptions.put("replaceable", "true");
        }

        return operatorOptions;
    }

    @Override
    public String toString() {
        // The JSON names the endpoint, the procedure and the inputs, but not the command or the
        // files.
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", "/create/proc");
        DDLInfoMap.put("name", name);
        DDLInfoMap.put("inputs_list", getInputsList());
        return jsonBuilder.toJsonString(DDLInfoMap);
    }
}
