/*
 * Stand-in for Firebase's FirebaseInstanceId (not served by any registry in a version that has
 * FirebaseInstanceIdService). Only the members the project calls.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	// One random token for this process, as Firebase gives one per installation.
	private final String _token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return _token;
	}
}
