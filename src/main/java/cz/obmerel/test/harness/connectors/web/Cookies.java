/*
 * Reads and adds cookies for the connector's driver session. getCookie returns null when no cookie
 * has that name, and the add methods pass the cookie straight to the driver.
 */
package cz.obmerel.test.harness.connectors.web;

import java.util.Date;
import java.util.Optional;

import org.openqa.selenium.Cookie;

public class Cookies {

    private final SeleniumWebConnector connector;

    public Cookies(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    public String getCookie(String name) {
        return Optional.ofNullable(connector.getDriver().manage().getCookieNamed(name)).map(Cookie::getValue).orElse(null);
    }

    /**
     * Builds a Cookie from the parts and adds it. A null expiry gives a session cookie.
     */
    public void addCookie(String name, String value, String domain, String path, Date expiry, boolean isSecure, boolean isHttpOnly) {
        Cookie cookie = new Cookie(name, value, domain, path, expiry, isSecure, isHttpOnly);
        connector.getDriver().manage().addCookie(cookie);
    }

    public void addCookie(Cookie cookie) {
        connector.getDriver().manage().addCookie(cookie);
    }

}
