/*
 * Keeps the app's notification events in memory, refreshes them through notification commands, and
 * turns them into the news and menu badge counts. The four static lists (all, new, old, buddy
 * requests) are replaced by a full refresh or prepended by an incremental fetch, and each treats
 * index 0 as the newest event. Viewing a flyer or post marks its pending event viewed through the
 * lookup maps. If no pending event exists, the view time is recorded so that a later fetched event
 * no newer than that time is marked viewed. Many mutators post UpdateBadgesEvent so the badge
 * handler recomputes both badges. The state is static, but the @Subscribe handlers are instance
 * methods, so an instance has to be registered with the bus for refresh, fetch and badge updates
 * to happen.
 */
package com.rennora.rennora.model;

import android.content.SharedPreferences;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.commands.GetNotificationsCommand;
import com.rennora.rennora.commands.ViewedObjectsCommand;
import com.rennora.rennora.events.FetchNewEventsEvent;
import com.rennora.rennora.events.RefreshNotificationsEvent;
import com.rennora.rennora.events.SetMenuBadgeEvent;
import com.rennora.rennora.events.SetNewsBadgeEvent;
import com.rennora.rennora.events.UpdateBadgesEvent;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.ViewTracker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class EventManager {
    /**
     * Every event from the last refresh or fetch. saveLastClearedTime and handleUpdateBadgesEvent
     * compare its first element against the stored time.
     */
    private static List<Event> sAllEvents = new ArrayList<Event>();
    /**
     * Events still counted for the news badge. newEventsViewed folds them into sOldEvents and
     * empties this list.
     */
    private static List<Event> sNewEvents = new ArrayList<Event>();
    private static List<Event> sOldEvents = new ArrayList<Event>();
    private static List<Event> sBuddyRequests = new ArrayList<Event>();

    /**
     * Unviewed newFlyer and flyerImDown events keyed by flyer id, so viewedFlyer can mark one
     * viewed. The entry is removed on the first view of that flyer.
     */
    private static Map<String,Event> sFlyerHash = new HashMap<String, Event>();
    private static Map<String,Event> sPostHash = new HashMap<String, Event>();

    /**
     * View times for flyers that had no pending event when viewed. The next
     * checkNewAgainstRecentViewed pass reads these and then clears them.
     */
    private static Map<String,DateTime> sViewedFlyerHash = new HashMap<String, DateTime>();
    private static Map<String,DateTime> sViewedPostHash = new HashMap<String, DateTime>();

    /**
     * Returns the stored list itself, so caller changes alter this state. A refresh swaps in a new
     * list, and a reference held from before it no longer follows the manager.
     */
    public static List<Event> getNewEvents() {
        return sNewEvents;
    }
    public static List<Event> getOldEvents() {
        return sOldEvents;
    }
    public static List<Event> getBuddyRequests() {
        return sBuddyRequests;
    }

    /**
     * Records the newest known event (first new one, else first old one) as the last viewed flyer
     * event. It then moves every new event to the front of the old list and posts a badge update.
     */
    public static void newEventsViewed() {
        // first store the newest event as the last viewed one
        Event newest = null;
        if (sNewEvents.size() > 0) {
            newest = sNewEvents.get(0);
        } else if (sOldEvents.size() > 0) {
            newest = sOldEvents.get(0);
        }
        if (newest != null) {
            setLastViewedFlyerEventId(newest.getEventId());
            setLastViewedFlyerEventDateTime(newest.getEventTime());
        }

        // then update the data
        if (sNewEvents.size() > 0) {
            // Example: new [n1, n2] and old [o1] become old [n1, n2, o1] and new []. This relies
            // on the two fields being different list objects, because old is cleared before being
            // refilled from new.
            sNewEvents.addAll(sOldEvents);
            sOldEvents.clear();
            sOldEvents.addAll(sNewEvents);
        }
        sNewEvents.clear();
        BusProvider.post(new UpdateBadgesEvent());
    }

    /**
     * Marks every unviewed buddy request viewed locally and reports only those ids to the server.
     * The server call is skipped when none changed, but the badge update is posted either way.
     */
    public static void markAllBuddyRequestsViewed() {
        List<String> viewedIds = new ArrayList<String>();
        for (Event e : sBuddyRequests) {
            if (!e.isViewed()) {
                e.setViewed(true);
                viewedIds.add(e.getEventId());
            }
        }
        if (viewedIds.size() > 0) {
            new ViewedObjectsCommand(null, null, viewedIds){
                @Override
                public void onSuccess() {

                }
            }.execute();
        }
        BusProvider.post(new UpdateBadgesEvent());
    }

    /**
     * Saves the cleared time first, because saveLastClearedTime reads sAllEvents.get(0). Clearing
     * first would skip the save.
     */
    public static void clearEvents() {
        saveLastClearedTime();
        sAllEvents.clear();
        sOldEvents.clear();
        sNewEvents.clear();
        sBuddyRequests.clear();
    }

    /**
     * Stores the newest event's time under the per-user key. handleUpdateBadgesEvent shows the
     * news badge only for events after this time, and a refresh passes it as the lower bound.
     * Nothing is written when the list is empty.
     */
    public static void saveLastClearedTime() {
        if (sAllEvents != null && sAllEvents.size() > 0) {
            final SharedPreferences pref = RennoraApplication.getPreferences();
            SharedPreferences.Editor editor = pref.edit();
            Event newest = sAllEvents.get(0);
            editor.putString(getLastEventTimeKey(),newest.getEventTime().toString());
            editor.apply();
        }
    }

    public static void setBuddyRequestsSeen() {
        // Starts from the epoch and keeps the latest buddy request time. With no requests, the
        // epoch itself is stored.
        DateTime lastViewedDateTime = new DateTime(0L);
        for (Event e : sBuddyRequests) {
            if (e.getEventTime().isAfter(lastViewedDateTime)) {
                lastViewedDateTime = e.getEventTime();
            }
        }
        final SharedPreferences pref = RennoraApplication.getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastViewedBuddyEventDateTime", lastViewedDateTime.toString());
        // commit writes synchronously, unlike the apply calls elsewhere in this class.
        editor.commit();
    }
    private static void setLastViewedFlyerEventId(String newId) {
        final SharedPreferences pref = RennoraApplication.getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastViewedFlyerEventId", newId);
        editor.apply();
    }

    private static void setLastViewedFlyerEventDateTime(DateTime newDateTime) {
        final SharedPreferences pref = RennoraApplication.getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastViewedFlyerEventDateTime", newDateTime.toString());
        editor.apply();
    }

    /**
     * Falls back to the epoch when the preference is missing, so callers always get a DateTime.
     */
    private static DateTime getPrefDateTime(String prefName) {
        String minDateStr = RennoraApplication.getPreferences().getString(prefName, null);
        DateTime minReturnTime = minDateStr != null ? new DateTime(minDateStr) : new DateTime(0L);
        return minReturnTime;
    }

    public static boolean hasNewBuddyRequests() {
        for (Event e : sBuddyRequests) {
            if (!e.isViewed()) return true;
        }
        return false;
    }

    /**
     * Builds a per-user key. User id "42" gives "42+eventsNewerThan", and with no signed-in user
     * the key is "unknown+eventsNewerThan".
     */
    public static String getLastEventTimeKey() {
        User user = RennoraApplication.getCurrentUser();
        String keyTag = user != null ? user.getId() : "unknown";
        return keyTag + "+eventsNewerThan";
    }

    /**
     * Returns null, not the epoch, when nothing was saved for this user. Callers pass that null on
     * to GetNotificationsCommand.
     */
    public static DateTime getLastEventTime() {
        String dateKey = getLastEventTimeKey();
        final SharedPreferences pref = RennoraApplication.getPreferences();
        String lastEventTimeString = pref.getString(dateKey, null);
        return lastEventTimeString != null ? new DateTime(lastEventTimeString) : null;
    }

    public static String getLastViewedFlyerEventId() {

        return  RennoraApplication.getPreferences().getString("lastViewedFlyerEventId", "0");
    }

    public static DateTime getLastViewedFlyerEventDateTime() {
        return getPrefDateTime("lastViewedFlyerEventDateTime");
    }

    /**
     * Marks an event viewed when its flyer or post was viewed at or after the event time.
     * Flyer-kind events are looked up by flyer id and post-kind events by post id. A newPost is
     * checked only if still unviewed.
     */
    private void checkNewAgainstRecentViewed(List<Event> newEvents) {
        // compare each event against the time its flyer or post was last viewed
        for (Event e: newEvents) {
            Map<String, DateTime> hash = null;
            String oid = null;
            if (e.getType() == EventType.newFlyer || e.getType() == EventType.flyerImDown || e.getType() == EventType.addFlyerBalloon) {
                hash = sViewedFlyerHash;
                oid = e.getFlyerId();
            } else if ((e.getType() == EventType.newPost && !e.isViewed()) || e.getType() == EventType.addPhotoBalloon || e.getType() == EventType.addCommentBalloon || e.getType() == EventType.addPhotoCommentBalloon) {
                hash = sViewedPostHash;
                oid = e.getPostId();
            }
            if (hash != null && oid != null && e.getEventTime() != null) {
                DateTime lastViewed = hash.get(oid);
                DateTime eventTime = e.getEventTime();
                // Example: a flyer viewed at 10:05 covers a 10:00 or 10:05 event but not a 10:10
                // one.
                if (lastViewed != null && (lastViewed.isAfter(eventTime) || lastViewed.isEqual(eventTime))) {
                    e.setViewed(true);
                    ViewTracker.eventViewed(e.getEventId());
                }
            }
        }
        // Both maps are emptied after each pass, so a recorded view affects only the next batch
        // checked.
        sViewedPostHash.clear();
        sViewedFlyerHash.clear();
    }

    /**
     * Runs the recent-view check first so events it marks viewed are kept out of the pending maps.
     * For a repeated flyer or post id, the later event in the list replaces the earlier entry.
     */
    private void addNewEventsToHashes(List<Event> newEvents) {
        // mark events whose flyer or post was already viewed recently as viewed
        checkNewAgainstRecentViewed(newEvents);

        for (Event e: newEvents) {
            if (e.getType() == EventType.newFlyer || e.getType() == EventType.flyerImDown) {
                if (!e.isViewed()) {
                    sFlyerHash.put(e.getFlyerId(), e);
                }
            } else if (e.getType() == EventType.newPost) {
                if (!e.isViewed()) {
                    sPostHash.put(e.getPostId(),e);
                }
            }
        }
    }

    /**
     * Counts only unviewed events in sNewEvents. For example, three new events with one viewed
     * give 2.
     */
    private int getNewUnviewedCount() {
        int i=0;
        for (Event e : sNewEvents) {
            if (!e.isViewed()) i++;
        }
        return i;
    }

    /**
     * Runs only with a signed-in user. On success all four lists are replaced with the server's
     * lists, badges are updated, and then the optional completion action runs.
     */
    @Subscribe
    public void handleRefreshNotificationEvent(final RefreshNotificationsEvent event) {
        EventManager.getNewEvents();
        if (RennoraApplication.getCurrentUser() != null) {
            GetNotificationsCommand command = new GetNotificationsCommand(getLastEventTime()) {
                @Override
                protected void onSuccess(List<Event> allEvents, List<Event> newEvents, List<Event> oldEvents, List<Event> buddyRequests) {
                    sAllEvents = allEvents;
                    sOldEvents = oldEvents;
                    sNewEvents = newEvents;
                    sBuddyRequests = buddyRequests;

                    BusProvider.post(new UpdateBadgesEvent());
                    RefreshNotificationsEvent.OnCompleteAction onCompleteAction = event.getOnCompleteAction();
                    if (onCompleteAction != null) {
                        onCompleteAction.execute(allEvents, newEvents, oldEvents, buddyRequests);
                    }
                }
            };
            command.execute();
        }
    }

    @Subscribe
    public void handleFetchNewEventsEvent(final FetchNewEventsEvent event) {
            // fetch events newer than the newest known one and prepend them to the stored lists
            DateTime newerThan = sAllEvents.size() > 0 ? sAllEvents.get(0).getEventTime() : getLastEventTime();
            GetNotificationsCommand command = new GetNotificationsCommand(newerThan) {
                @Override
                protected void onSuccess(List<Event> allEventsNew, List<Event> newEventsNew, List<Event> oldEventsNew, List<Event> newBuddyRequests) {
                    // An empty batch leaves the stored list untouched. A non-empty batch is
                    // prepended, so new [a] and stored [b, c] become [a, b, c].
                    if (allEventsNew.size() > 0) {
                        if (sAllEvents.size() > 0) {
                            allEventsNew.addAll(sAllEvents);
                        }
                        sAllEvents = allEventsNew;
                    }
                    if (oldEventsNew.size() > 0) {
                        if (sOldEvents.size() > 0) {
                            oldEventsNew.addAll(sOldEvents);
                        }
                        sOldEvents = oldEventsNew;
                    }
                    if (newEventsNew.size() > 0) {
                        // Runs on the new batch alone, before merging, so events already held are
                        // not checked again.
                        addNewEventsToHashes(newEventsNew);
                        if (sNewEvents.size() > 0) {
                            newEventsNew.addAll(sNewEvents);
                        }
                        sNewEvents = newEventsNew;
                    }
                    if (newBuddyRequests.size() > 0) {
                        if (sBuddyRequests.size() > 0) {
                            newBuddyRequests.addAll(sBuddyRequests);
                        }
                        sBuddyRequests = newBuddyRequests;
                    }
                    FetchNewEventsEvent.OnCompleteAction onCompleteAction = event.getOnCompleteAction();
                    if (onCompleteAction != null) {
                        // The action receives the merged lists whenever a batch was non-empty,
                        // because addAll changed the batch lists in place. An empty batch is
                        // passed as empty.
                        onCompleteAction.execute(allEventsNew, newEventsNew, oldEventsNew, newBuddyRequests);
                    }
                }
            };
            command.execute();
    }
    @Subscribe
    public void handleUpdateBadgesEvent(final UpdateBadgesEvent event) {
        List<Event> allEvents = sAllEvents;
        boolean newStuff = false;
        if (allEvents.size() > 0) {
            Event mostRecentEvent = allEvents.get(0);
            DateTime mostRecentTime = mostRecentEvent.getEventTime();
            DateTime mostRecentStoredDateTime = getLastEventTime();
            // The news badge shows only if the newest event is later than the saved cleared time,
            // or if no time was saved. Otherwise it is set to 0.
            if (mostRecentStoredDateTime == null || mostRecentTime.isAfter(mostRecentStoredDateTime)) {
                newStuff = true;
            }
        }
        if (newStuff) {
            // recalculate the new number of un viewed events each time
            addNewEventsToHashes(sNewEvents);
            BusProvider.post(new SetNewsBadgeEvent(getNewUnviewedCount()));
        } else {
            BusProvider.post(new SetNewsBadgeEvent(0));
        }

        // now deal with the buddies
        boolean newBuddies = false;
        for (Event e : sBuddyRequests) {
            if (!e.isViewed()) {
                newBuddies = true;
                break;
            }
        }
        if (newBuddies) {
            // Once any request is unviewed, the badge shows the total number of buddy requests,
            // viewed ones included.
            BusProvider.post(new SetMenuBadgeEvent(sBuddyRequests.size()));
        } else {
            BusProvider.post(new SetMenuBadgeEvent(0));
        }
    }

    /**
     * A pending unviewed event for this flyer is marked viewed and tracked, and badges are
     * updated. Otherwise the current time is recorded for the next fetched batch. The pending
     * entry is dropped in both cases.
     */
    public static void viewedFlyer(String flyerId) {
        Event event = sFlyerHash.get(flyerId);
        if (event != null && !event.isViewed()) {
            event.setViewed(true);
            ViewTracker.eventViewed(event.getEventId());
            BusProvider.post(new UpdateBadgesEvent());
        } else {
            sViewedFlyerHash.put(flyerId,new DateTime());
        }
        sFlyerHash.remove(flyerId);
    }

    /**
     * Same steps as viewedFlyer, but uses the post maps.
     */
    public static void viewedPost(String postId) {
        Event event = sPostHash.get(postId);
        if (event != null && !event.isViewed()) {
            event.setViewed(true);
            ViewTracker.eventViewed(event.getEventId());
            BusProvider.post(new UpdateBadgesEvent());
        } else {
            sViewedPostHash.put(postId,new DateTime());
        }
        sPostHash.remove(postId);
    }
}
