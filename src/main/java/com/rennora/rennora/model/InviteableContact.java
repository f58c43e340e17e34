/*
 * Empty marker interface; implementing it adds no methods.
 */
package com.rennora.rennora.model;

public interface InviteableContact {

}
