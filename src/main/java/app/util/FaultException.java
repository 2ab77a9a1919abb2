package app.util;

public final class FaultException extends CodedException {
    public FaultException(short code) {
        super(code);
    }

    /**
     * Always throws, so code after a call to it never runs.
     */
    public static void raise(short code) throws FaultException {
        throw new FaultException(code);
    }
}
