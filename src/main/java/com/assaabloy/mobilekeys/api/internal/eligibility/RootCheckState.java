/*
 * Holds a global flag that records that a root check has happened.
 */
package com.assaabloy.mobilekeys.api.internal.eligibility;

public final class RootCheckState {
   public static boolean rootChecked;

   public static void markRootChecked() {
      rootChecked = true;
   }
}
