package app.util;

/**
 * Checked, unlike the CodedException types; reason stays null until assigned.
 */
public final class SecurityFault extends Exception {
    public byte[] reason;
}
