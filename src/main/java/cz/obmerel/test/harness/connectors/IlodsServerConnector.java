/*
 * Sends one request object to a server over a new socket for each call, using Java serialization
 * both ways, and returns the answer object. Host and port come from the environment given at
 * construction. Any I/O or class-loading failure becomes a HarnessException that names the
 * environment.
 */
package cz.obmerel.test.harness.connectors;

import cz.obmerel.test.harness.exception.HarnessException;

import itSodTesting.sharedResources.objects.dataTransfer.IlodsServerEnvironmentList;
import itSodTesting.sharedResources.objects.dataTransfer.ObjectTransferToClient;
import itSodTesting.sharedResources.objects.dataTransfer.ObjectTransferToServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Sends one serialized request object to the ILODS server of an environment per call and reads
 * back the serialized answer object.
 */
public class IlodsServerConnector implements Connector {

    private final IlodsServerEnvironmentList environment;

    public IlodsServerConnector(IlodsServerEnvironmentList environment) {
        this.environment = environment;
    }

    public ObjectTransferToClient sendRequest(ObjectTransferToServer request) {
        try (Socket socket = new Socket(environment.getHost(), environment.getPort());
             ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
            out.writeObject(request);
            out.flush();
            // ObjectInputStream reads the peer's stream header in its constructor, so it is
            // created only after the request is flushed; creating it first could leave both sides
            // waiting.
            return (ObjectTransferToClient) new ObjectInputStream(socket.getInputStream()).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new HarnessException("Request to ILODS server " + environment + " failed", e);
        }
    }
}
