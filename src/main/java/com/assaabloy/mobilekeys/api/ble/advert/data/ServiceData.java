/*
 * Splits raw service-data bytes into a leading type byte and the remaining data, and compares
 * instances by both parts.
 */
package com.assaabloy.mobilekeys.api.ble.advert.data;

import java.util.Arrays;

public final class ServiceData {
    public byte[] data;
    private byte type;


    public ServiceData(byte[] bytes) {
        // Null or empty input gives type -1 with empty data.
        if (bytes == null || bytes.length <= 0) {
            this.type = (byte) -1;
        } else {
            this.type = bytes[0];
        }

        byte[] data = new byte[0];
        // A single byte yields only a type and empty data. For example, {5, 7, 8} gives type 5 and
        // data {7, 8}.
        if (bytes != null && bytes.length > 1) {
            int length = bytes.length;
            data = new byte[(length - 1)];

            int i = 0;
            for (int i2 = 1; i2 < length; i2++) {
                data[i] = bytes[i2];
                i++;
            }
        }
        this.data = data;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) return false;
        ServiceData serviceData = (ServiceData) obj;
        if (this.type != serviceData.type) return false;
        // Arrays.equals compares content, not identity.
        return Arrays.equals(this.data, serviceData.data);
    }

    @Override
    public final int hashCode() {
        // Combines the type and array content the same way equals compares them, so equal objects
        // share a hash.
        return (this.type * 31 + Arrays.hashCode(this.data));
    }
}
