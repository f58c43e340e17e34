/*
 * Lists notification event kinds. Flyer, post and balloon kinds decide how EventManager tracks
 * views.
 */
package com.rennora.rennora.model;

public enum EventType {
    unknown,
    newBuddyRequest,
    acceptedBuddy,
    newFlyer,
    flyerImDown,
    flyerFlake,
    newPost,
    removedFlyer,
    newPhotoComment,
    addFlyerBalloon,
    addCommentBalloon,
    addPhotoBalloon,
    addPhotoCommentBalloon,
    shareOrg,
    mention,
    sharedSocialPost
}
