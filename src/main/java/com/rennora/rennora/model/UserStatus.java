/*
 * Lists the relationship and account states a profile can have. TopPage maps a userStatus string
 * to these by exact constant name, so spelling and case must match.
 */
package com.rennora.rennora.model;

public enum UserStatus
{
        pendingBuddy,
        publicUser,
        buddy,
        admin,
        blockedUser,
        following,
        unFollowed,
        requested,
        ignored,
        blocked,
        active,
        disabled,
        disabled_abused_reporting,
        disabled_due_to_external_request,
        disabled_due_to_user_request,
        disabled_inappropriate_content,
        disabled_posting_spam,
        hidden,
        inactive_account,
        pending
}
