package cz.obmerel.test.harness.support.data;

/**
 * Enumeration of built-in generators.
 *
 * @see Generate
 * @see Generator
 */
public enum GeneratorType {

    /** Generate a Czech birth number ("rodne cislo"). */
    RC,

    /** Generate a first name. */
    FIRST_NAME,

    /** Generate a last name. */
    LAST_NAME,

    /** Generate an ID card value. */
    ID_CARD,

    /** Generate an ID card check digit. */
    ID_CARD_CHECK_DIGIT,

    /** Generate passport number. */
    PASSPORT_NUMBER,

    /** Generate mobile phone number. */
    MOBILE_PHONE_NUMBER,

    /** Generate fixed line phone number. */
    FIX_LINE_PHONE_NUMBER,

    /** Generate ICO. */
    ICO,

    /** Generate SIPO. */
    SIPO,

    /** Generate account number. */
    ACCOUNT_NUMBER,

    /** Generate a residency address. */
    RESIDENCY_ADDRESS,

    /** Generate an employer. */
    EMPLOYER
}
