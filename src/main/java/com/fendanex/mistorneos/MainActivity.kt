/*
 * Provides an Android activity that shows Flutter content, adding nothing to FlutterActivity's
 * behavior.
 */
package com.fendanex.mistorneos

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
