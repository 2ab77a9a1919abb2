package app.util;

/**
 * Checked, unlike the CodedException types; data stays null until assigned.
 */
public final class SecurityFault extends Exception {
    public byte[] data;
}
