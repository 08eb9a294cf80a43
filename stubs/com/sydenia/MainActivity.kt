// Stand-in for the app's Flutter screen; the Flutter engine isn't served here.
package com.sydenia

import android.app.Activity

/**
 * The empty body means tests can only check which intent started it.
 */
class MainActivity : Activity()
