package base

import androidx.appcompat.app.AppCompatActivity

/**
 * Common base of the app's AppCompat screens.
 */
open class BaseActivity : AppCompatActivity()
