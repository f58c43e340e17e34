package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Event;
import com.rennora.rennora.model.EventManager;
import com.rennora.rennora.model.EventType;
import com.rennora.rennora.utils.Action1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * GetNotificationsCommand queries for a users notifications.
 */
public class GetNotificationsCommand extends Command {
  private static final String TAG = GetNotificationsCommand.class.getSimpleName();
  private static final String ISO8601_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
  /**
   * Flyer ids from removedFlyer events that are not shoutouts. Later events for these flyers are
   * skipped, and the list is shared by both arrays of a response.
   */
  final List<String> mCancelledFlyerIds = new ArrayList<String>();
  /**
   * Optional lower bound; when it is null, no newerThan parameter is sent.
   */
  private DateTime mNewerThan;
  /**
   * Every kept event that is not a buddy request, in parse order; mNewEvents and mOldEvents split
   * it in two. None of these lists is cleared, so they collect events from both arrays.
   */
  private List<Event> mAllEvents = new ArrayList<Event>();
  private List<Event> mNewEvents = new ArrayList<Event>();
  private List<Event> mOldEvents = new ArrayList<Event>();
  private List<Event> mBuddyRequests = new ArrayList<Event>();

  public GetNotificationsCommand(DateTime newerThan) {
    mNewerThan = newerThan;
  }

  public void execute() {
    RequestParams params = new RequestParams();

    if (null != mNewerThan) {
      // UTC so the text matches the literal Z in the pattern.
      params.put("newerThan", mNewerThan.withZone(DateTimeZone.UTC).toString(ISO8601_TIME_FORMAT));
    }

    // Requires a current user, because its id forms the path.
    RennoraHttpClient.get("v2/users/" + (RennoraApplication.getCurrentUser().getId()) + "/notifications", params, new AsyncHttpResponseHandler() {
      public void onSuccess(final String response) {
        // The list fields are filled on this thread and read in the runnable it posts afterwards
        // to the main thread.
        Thread t = new Thread() {
          @Override
          public void run() {
            if (parseJson(response)) {
              runOnMainThread(new Runnable() {
                @Override
                public void run() {
                  GetNotificationsCommand.this.onSuccess(mAllEvents, mNewEvents, mOldEvents, mBuddyRequests);
                }
              });
            } else {
              runOnMainThread(new Runnable() {
                @Override
                public void run() {
                  GetNotificationsCommand.this.onFailure();
                }
              });
            }
          }
        };

        t.start();
      }

      // Transport failures go straight to the hook, without the extra thread.
      public void onFailure(Throwable e) {
        GetNotificationsCommand.this.onFailure();
      }
    });
  }

  protected void onSuccess(List<Event> allEvents, List<Event> newEvents, List<Event> oldEvents, List<Event> buddyRequests) {
  }

  protected void onFailure() {
  }

  /**
   * True whenever parsing finishes without an IOException, even if the body is not an object or
   * has neither known field; false for an empty body or an IO error.
   */
  private boolean parseJson(String json) {
    boolean result = false;
    if (!TextUtils.isEmpty(json)) {
      JsonFactory f = new JsonFactory();
      JsonParser jp = null;
      try {
        jp = f.createJsonParser(json);

        if (jp.nextToken() != JsonToken.START_OBJECT) {
          Log.e(TAG, "JSON parsing error: First element of response was not an object.");
        }

        while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
          String fieldName = jp.getCurrentName();
          jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

          if (TextUtils.equals("events", fieldName)) {
            parseEvents(jp);
          } else if (TextUtils.equals("buddyRequests", fieldName)) {
            parseEvents(jp);
          } else {
            // Scalars need no skipping; objects and arrays are skipped whole so the loop stays at
            // the top level.
            if ((jp.getCurrentToken() == JsonToken.START_OBJECT) ||
                  (jp.getCurrentToken() == JsonToken.START_ARRAY)) {
              jp.skipChildren();
            }
          }
        }

        result = true;
      } catch (IOException e) {
        Log.e(TAG, "Error parsing notifications.", e);
      }
    }

    return result;
  }

  private void parseEvents(JsonParser jp) throws IOException {
    // A null array leaves the lists unchanged.
    if (jp.getCurrentToken() == JsonToken.VALUE_NULL) return;

    DateTime lastViewedDateTime = EventManager.getLastViewedFlyerEventDateTime();
    String lastViewedId = EventManager.getLastViewedFlyerEventId();
    // A one-element array so the anonymous Action1 can read the flag the loop sets. Once it is
    // true, it stays true for the rest of this array.
    final Boolean[] lastViewedEncountered = {false};
    Map<String, Event> postHash = new HashMap<String, Event>();
    Map<String, Event> downHash = new HashMap<String, Event>();
    Set<String> flakeSet = new HashSet<String>();

    // Sends buddy requests to their own list; any other event goes to mAllEvents and to either the
    // new or the old list, depending on whether the last-viewed point has been passed.
    Action1<Event> AddEvent = new Action1<Event>() {

      @Override
      public void execute(Event e) {
        if (e.getType() == EventType.newBuddyRequest) {
          mBuddyRequests.add(e);
        } else {
          mAllEvents.add(e);
          if (lastViewedEncountered[0]) {
            mOldEvents.add(e);
          } else {
            mNewEvents.add(e);
          }
        }
      }
    };

    while (jp.nextToken() != JsonToken.END_ARRAY) {
      Event event = new Event(jp);

      if (event.getFlyerId() != null && mCancelledFlyerIds.contains(event.getFlyerId())) {
        continue;
        // skip the current iteration
      }

      // The boundary is the first event older than the last-viewed time or carrying the
      // last-viewed id, and that event and all later ones count as old. Clearing the maps there
      // keeps old events from joining groups formed from new ones. With no stored last-viewed
      // time, every event is new.
      if (!lastViewedEncountered[0]) {
        if ((lastViewedDateTime != null) &&
              (event.getEventTime().isBefore(lastViewedDateTime) || TextUtils.equals(event.getEventId(), lastViewedId))) {
          lastViewedEncountered[0] = true;
          postHash.clear();
          downHash.clear();
        }
      }

      // Event types not listed here are dropped.
      switch (event.getType()) {
        case acceptedBuddy:
        case newFlyer:
        case newBuddyRequest:
        case addFlyerBalloon:
        case addPhotoBalloon:
        case addCommentBalloon:
        case addPhotoCommentBalloon:
        case shareOrg:
        case mention:
        case sharedSocialPost: {
          AddEvent.execute(event);
        }
        break;
        case removedFlyer: {
          // Shoutout removals are ignored entirely. Other removals cancel the flyer and are shown
          // only when a different user removed it.
          if (!TextUtils.equals(event.getFlyerType(), "shoutout")) {
            mCancelledFlyerIds.add(event.getFlyerId());
            if (!TextUtils.equals(event.getUserId(), RennoraApplication.getCurrentUser().getId())) {
              AddEvent.execute(event);
            }
          }
        }
        break;
        case newPost: {
          // The first newPost for a flyer is added and becomes the group; later ones for that
          // flyer merge into it.
          Event GroupedEvent = postHash.get(event.getFlyerId());
          // if the event has already been viewed and is in the hash, kill it
          if (GroupedEvent != null && lastViewedEncountered[0]) {
            continue;
          }

          if (GroupedEvent != null) {
            if (event.getUserId() != null) {
              GroupedEvent.addUserId(event.getUserId());
              // Example: posts by A, A, then B for one flyer yield one event by A whose post count
              // was raised once, with B's first name as the second name.
              if (TextUtils.equals(event.getUserId(), GroupedEvent.getUserId())) {
                GroupedEvent.incrementPostCount();
              } else if (GroupedEvent.getSecondUserFirstName() == null){
                GroupedEvent.setSecondUserFirstName(event.getUserFirstName());
              }

            }

            // The group takes its image from the first later post that has one, if it has none
            // yet.
            if (!TextUtils.isEmpty(event.getImageBase()) && TextUtils.isEmpty(GroupedEvent.getImageBase())) {
              GroupedEvent.setImageBase(event.getImageBase());
              GroupedEvent.setImageUpdatedAt(event.getImageUpdatedAt());
            }
          } else {
            AddEvent.execute(event);
            postHash.put(event.getFlyerId(), event);
          }
        }
        break;
        case flyerImDown: {
          String flakeTestVal = event.getFlyerId() + "+" + event.getUserId();
          if (flakeSet.contains(flakeTestVal) || TextUtils.equals(event.getUserId(), RennoraApplication.getCurrentUser().getId())) {
            // the same person has a flake for this flyer, or the ImDown is by the current user - skip it.
            continue;
          }

          Event downEvent = downHash.get(event.getFlyerId());
          // As with posts, after the boundary a repeat for a flyer already grouped since the maps
          // were cleared is dropped.
          if (downEvent != null && lastViewedEncountered[0]) {
            continue;
          }

          if (downEvent != null) {
            if (event.getUserId() != null) {
              downEvent.addUserId(event.getUserId());
              // Only the first other user's first name is kept as the second name.
              if (downEvent.getSecondUserFirstName() == null && !TextUtils.equals(downEvent.getUserId(),event.getUserId())) {
                downEvent.setSecondUserFirstName(event.getUserFirstName());
              }
            }
          } else {
            downHash.put(event.getFlyerId(), event);
            AddEvent.execute(event);
          }
        }
        break;
        case flyerFlake: {
          String flakeTestVal = event.getFlyerId() + "+" + event.getUserId();
          flakeSet.add(flakeTestVal);
        }
        break;
      }
    }
  }
}
