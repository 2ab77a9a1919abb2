/*
 * Callback that receives the outcome of a root check as a boolean.
 */
package com.assaabloy.mobilekeys.api.internal.eligibility;

public interface RootCheckListener {
   void onRootCheckCompleted(boolean rooted);
}
