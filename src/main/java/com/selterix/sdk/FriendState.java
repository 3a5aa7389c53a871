package com.selterix.sdk;

/**
 * N: friend, H: hidden, B: blocked, R: recommended, S: a single user looked up by muid,
 * Invitable: an SNS friend who can be invited.
 */
enum FriendState {
	/**
	 * SelterixController asks the account for the N, H and B lists by these values.
	 */
	N, H, B, R, S, Invitable
}
