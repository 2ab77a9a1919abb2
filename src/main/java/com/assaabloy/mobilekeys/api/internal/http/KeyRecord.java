/*
 * Immutable value pairing a key id and token with its request type, compared on all three fields
 * with nulls allowed.
 */
package com.assaabloy.mobilekeys.api.internal.http;

import java.util.Objects;

public final class KeyRecord {
    public final String id;
    public final String token;
    public final ServerClient.RequestType keyType;

    public KeyRecord(String id, String token, ServerClient.RequestType keyType) {
        this.id = id;
        this.token = token;
        this.keyType = keyType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KeyRecord that = (KeyRecord) o;

        if (!Objects.equals(id, that.id)) return false;
        if (keyType != that.keyType) return false;
        return Objects.equals(token, that.token);
    }

    @Override
    public int hashCode() {
        // Folds the fields in the order id, token, type with multiplier 31, a null counting as 0;
        // all nulls give 0, and only a token gives its hash times 31.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (token != null ? token.hashCode() : 0);
        result = 31 * result + (keyType != null ? keyType.hashCode() : 0);
        return result;
    }
}
