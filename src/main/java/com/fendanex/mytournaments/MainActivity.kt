/*
 * Hosts the Flutter UI as an Android activity, overriding nothing from FlutterActivity.
 */
package com.fendanex.mytournaments

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
