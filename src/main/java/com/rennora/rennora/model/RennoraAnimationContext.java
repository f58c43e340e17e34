/*
 * Declares a class with no fields, constructors or methods of its own.
 */
package com.rennora.rennora.model;

public class RennoraAnimationContext {
}
