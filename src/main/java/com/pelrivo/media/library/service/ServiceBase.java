/*
 * Abstract class with no members, so it adds no behaviour.
 */
package com.pelrivo.media.library.service;

public abstract class ServiceBase {
}
