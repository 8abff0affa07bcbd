package it.norbero.callforwarding_sdk;

public final class BuildConfig {
}
