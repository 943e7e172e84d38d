/*
 * Android activity that hosts the Flutter UI, inheriting all behavior from FlutterActivity
 * unchanged.
 */
package com.fendanex.my_tournaments

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
