// Stand-in for Firebase Messaging FirebaseMessaging (marker).
package com.google.firebase.messaging;

public class FirebaseMessaging {
}
