package com.assaabloy.seos.access;

/**
 * What a session selects on the Seos when it opens.
 */
public final class Select {

    private Select() {
    }

    /**
     * Selects the Seos applet alone, with no ADF.
     */
    public static Select selectEmptySeos() {
        return new Select();
    }
}
