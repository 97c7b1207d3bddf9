/*
 * Base for scene parameters; each one names the activity class to open.
 */
package com.dalvebex.share.scenes.params

abstract class SceneParams {
    abstract val activityClass: Class<*>
}
