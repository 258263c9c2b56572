/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.dataTransfer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The ILODS server's answer: named objects.
 */
public class ObjectTransferToClient implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String name, Object object) {
        objects.put(name, object);
    }

    public Object getObject(String name) {
        return objects.get(name);
    }
}
