package app.crypto;

/**
 * process takes input and output ranges and returns a short; finish writes output.
 */
public abstract class MacEngine {
    public abstract short process(byte[] data, short offset, short length,
            byte[] outBuffer, short outOffset);

    public abstract void finish(byte[] outBuffer, short outOffset);

}
