/*
 * Toggles a component's enabled state under Robolectric and reads it back. After toggleComponent
 * with false, isComponentEnabled reports false; after toggling with true, it reports true again.
 */
package com.assaabloy.mobilekeys.api.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidComponentUtilTest {

    @Test
    public void toggledComponentReportsItsState() {
        Application application = RuntimeEnvironment.getApplication();

        AndroidComponentUtil.toggleComponent(application, Service.class, false);
        assertFalse(AndroidComponentUtil.isComponentEnabled(application, Service.class));

        // The second toggle shows that the state goes back, not only that disabling sticks.
        AndroidComponentUtil.toggleComponent(application, Service.class, true);
        assertTrue(AndroidComponentUtil.isComponentEnabled(application, Service.class));
    }
}
