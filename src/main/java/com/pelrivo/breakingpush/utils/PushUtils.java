package com.pelrivo.breakingpush.utils;

/**
 * Declared abstract with no members, so it can never be instantiated directly.
 */
public abstract class PushUtils {
}
