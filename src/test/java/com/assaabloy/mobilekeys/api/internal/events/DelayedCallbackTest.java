/*
 * Checks DelayedCallback.run through a Scheduler stub that records posted runnables in a list and
 * ignores delays. A repeating callback delivers its result and posts itself again. A one-shot
 * callback delivers once and clears its scheduled flag, so a second run delivers nothing.
 */
package com.assaabloy.mobilekeys.api.internal.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DelayedCallbackTest {

    private final List<Runnable> posted = new ArrayList<>();
    private final List<String> delivered = new ArrayList<>();

    private final Scheduler scheduler = new Scheduler() {
        public boolean post(Runnable runnable) { return posted.add(runnable); }
        // The delay is dropped because the test only checks what got posted.
        public boolean postDelayed(Runnable runnable, long delayMillis) { return posted.add(runnable); }
        public boolean removeCallback(Runnable runnable) { return posted.remove(runnable); }
        public boolean cancel(Runnable runnable) { return posted.remove(runnable); }
    };

    // A repeating callback delivers and posts itself again after its delay; a one-shot one delivers once.
    @Test
    public void repeatingCallbackIsPostedAgainAndOneShotIsNot() {
        DelayedCallback<String> repeating = new DelayedCallback<>(scheduler, delivered::add, 100, true);
        repeating.result = "tick";
        // The test sets result and scheduled directly so that run() sees a pending delivery
        // without any schedule call.
        repeating.scheduled = true;
        repeating.run();
        assertEquals(List.of(repeating), posted);
        assertTrue(repeating.scheduled);

        DelayedCallback<String> once = new DelayedCallback<>(scheduler, delivered::add, 100);
        once.result = "done";
        once.scheduled = true;
        once.run();
        // This second run finds scheduled false and neither delivers nor posts, which is why
        // delivered holds a single "done".
        once.run();
        assertEquals(List.of(repeating), posted);
        assertFalse(once.scheduled);
        assertEquals(List.of("tick", "done"), delivered);
    }
}
