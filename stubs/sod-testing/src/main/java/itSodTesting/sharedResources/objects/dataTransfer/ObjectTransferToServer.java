/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.dataTransfer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to the ILODS server: an action with named objects.
 */
public class ObjectTransferToServer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IlodsServerAction action;
    private final Map<String, Object> objects = new HashMap<>();
    private IlodsServerRequestType requestType;
    private String srcSysLogId;

    public ObjectTransferToServer(IlodsServerAction action) {
        this.action = action;
    }

    public IlodsServerAction getAction() {
        return action;
    }

    public void addObject(String name, Object object) {
        objects.put(name, object);
    }

    public Object getObject(String name) {
        return objects.get(name);
    }

    public IlodsServerRequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(IlodsServerRequestType requestType) {
        this.requestType = requestType;
    }

    public String getSrcSysLogId() {
        return srcSysLogId;
    }

    public void setSrcSysLogId(String srcSysLogId) {
        this.srcSysLogId = srcSysLogId;
    }
}
