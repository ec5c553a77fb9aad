/*
 * Holds an inverter's answer together with the error codes and messages taken from it. Each Error
 * is a plain pair of values, and getErrors returns the very array it was given.
 */
package results;

import inverters.Inverter;

/**
 * An answer that holds errors of the inverter.
 */
public class ErrorResult extends Result<Inverter> {
    private final Error[] errors;

    public ErrorResult(Inverter inverter, String json, Error[] errors) {
        super(inverter, json);
        this.errors = errors;
    }

    public Error[] getErrors() {
        return errors;
    }

    public static class Error {
        public final int code;
        public final String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
