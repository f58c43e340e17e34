/*
 * Posts a request with no body to either the imDown or the flake action of a flyer. Only success
 * or failure is reported, through two empty hooks that a caller overrides.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

public class FlakeOrDownCommand extends Command {

  private String mFlyerId;
  private boolean mImDown;

  public FlakeOrDownCommand(String flyerId, boolean imDown) {
    mFlyerId = flyerId;
    mImDown = imDown;
  }

  @Override
  public void execute() {
    String s;
    if (mImDown) {
      s = "imDown";
    } else {
      s = "flake";
    }
    // For flyerId 42 and imDown true the path is v2/flyers/42/imDown; with imDown false it is
    // v2/flyers/42/flake.
    String path = String.format("v2/flyers/%s/%s", mFlyerId, s);
    RennoraHttpClient.post(RennoraApplication.getContext(), path, null, "application/json",
        new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(String string) {
            FlakeOrDownCommand.this.onSuccess();
          }

          @Override
          public void onFailure(Throwable throwable, String error) {
            FlakeOrDownCommand.this.onFailure();
          }
        });

  }

  public void onSuccess() {
  }

  public void onFailure() {
  }
}
