/*
 * Empty class with no fields, methods or constructors declared.
 */
package com.rennora.rennora.providers;

public class FlyerProvider {
}
