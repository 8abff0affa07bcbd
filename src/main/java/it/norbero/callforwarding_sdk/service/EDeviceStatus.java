/*
 * Enumerates device statuses, each holding a display string that toString returns and equalsName
 * compares against exactly and case-sensitively.
 */
package it.norbero.callforwarding_sdk.service;

public enum EDeviceStatus {
    NONE("None"),
    FACTORY("Factory"),
    WORKING("Working"),
    MAINTENANCE("Maintenance"),
    TEST("Test");

    private final String value;

    EDeviceStatus(final String value) {
        this.value = value;
    }

    public boolean equalsName(final String otherName) {
        return this.value.equals(otherName);
    }

    @Override
    public String toString() {
        return this.value;
    }
}
