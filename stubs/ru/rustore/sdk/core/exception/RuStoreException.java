// Stand-in for the RuStore core SDK (RuStoreException): the error type of the RuStore stand-ins.
package ru.rustore.sdk.core.exception;

public class RuStoreException extends RuntimeException {
    public RuStoreException(String message) {
        super(message);
    }
}
