/*
 * Checks the custom Environment constructor. It keeps the URL, takes the host from it and assigns
 * the custom code. It rejects an empty URL, and a pin without the sha256/ prefix that OkHttp pins
 * use.
 */
package com.assaabloy.mobilekeys.api.tsm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnvironmentTest {

    @Test
    public void customEnvironmentTakesUrlAndPin() {
        Environment environment = new Environment("http://127.0.0.1:8080/api/", "Local", "sha256/AAAA");

        assertEquals("127.0.0.1", environment.host());
        assertEquals("http://127.0.0.1:8080/api/", environment.url());
        assertEquals(Environment.CUSTOM_ENVIRONMENT_CODE, environment.code());
    }

    @Test(expected = IllegalArgumentException.class)
    public void customEnvironmentNeedsUrl() {
        new Environment("", "Local", "sha256/AAAA");
    }

    @Test(expected = IllegalArgumentException.class)
    public void customEnvironmentNeedsPinInOkHttpForm() {
        new Environment("http://127.0.0.1:8080/", "Local", "AAAA");
    }
}
