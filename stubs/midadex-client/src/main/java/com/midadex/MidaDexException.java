// Stand-in for the database's public client API (the maker's package): its checked exception.
package com.midadex;

public class MidaDexException extends Exception {
    public MidaDexException(String message, Throwable cause) {
        super(message, cause);
    }
}
