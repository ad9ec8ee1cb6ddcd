package com.valrenix.app;

public final class BuildConfig {
}
