/*
 * Declares an empty model class with no fields or methods.
 */
package com.rennora.rennora.model;

public class SearchResultsCombinded {
}
