package org.galnedor.galnedor.app.constant;

public class AppEnum {
    public enum SUB_MENU_TYPE {BOOK, STORY}

    /**
     * Their names are what a payment's verify call sends as type, as in type=BOOK_PAY.
     */
    public enum PAY_PREMIUM {USER_PAY, BOOK_PAY}

    /** Stored by name in the prefs and read back with valueOf. */
    public enum LOGIN_TYPE {SYSTEM, FACEBOOK, NOT_LOGIN}
}
