/*
 * Empty FirebaseInstanceIdService subclass that adds no behaviour of its own.
 */
package com.sl.driver.android;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

}
