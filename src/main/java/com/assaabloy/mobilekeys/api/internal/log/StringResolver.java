/*
 * Declares lookup of a string by a long id, plain or with three string arguments.
 */
package com.assaabloy.mobilekeys.api.internal.log;

public interface StringResolver {

    String resolve(long idxId);

    String resolveWithArgs(long idxId, String s1, String s2, String s3);

}
