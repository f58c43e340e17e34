package com.rennora.rennora.commands;

/**
 * Declares no members and does not extend Command.
 */
public class UpdateFlyerInviteList {
}
