/*
 * Selenium wait condition that holds while the located element is absent or hidden, and throws
 * FailElementDisplayedException when it is displayed. It returns true on the very first check that
 * finds no visible element, so a wait using it ends immediately in that case.
 */
package cz.obmerel.test.harness.utils.expectedconditions;

import cz.obmerel.test.harness.exception.FailElementDisplayedException;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;

public class BooleanExpectedConditions {

    public static ExpectedCondition<Boolean> failElementNotDisplayed(final By locator) {
        return (WebDriver driver) -> {
            try {
                final WebElement element = driver.findElement(locator);
                if (element.isDisplayed()) {
                    throw new FailElementDisplayedException("Fail element displayed. Locator: " + locator.toString());
                }
                return true;
            } catch (NoSuchElementException e) {
                return true;
            }
        };
    }

}
