/*
 * Common callback shape for flyer-list commands: a success callback carrying a from-cache flag and
 * a failure callback, both no-ops to be overridden.
 */
package com.rennora.rennora.commands;

import com.rennora.rennora.model.Flyer;

import java.util.ArrayList;

public abstract class GetFlyerListBaseCommand extends Command {
    public void onSuccess(ArrayList<Flyer> flyer, boolean fromCache) {}
    public void onFailure() {}
}
