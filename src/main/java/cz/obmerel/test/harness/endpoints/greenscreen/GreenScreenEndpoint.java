package cz.obmerel.test.harness.endpoints.greenscreen;

import cz.obmerel.test.harness.endpoints.Endpoint;
import cz.obmerel.test.harness.support.greenscreen.Key;

/**
 * A terminal screen of rows and columns, both counted from 1. The caller's own endpoint
 * implements it over its terminal.
 */
public interface GreenScreenEndpoint extends Endpoint {

    /**
     * Reads length characters from the position; a length of 0 reads the rest of the screen.
     */
    String getText(int row, int column, int length);

    /**
     * Writes text starting at the position, with rows and columns counted from 1.
     */
    void type(int row, int column, String text);

    /**
     * Sends a single key; the screen shown afterwards may differ.
     */
    void pressKey(Key key);
}
