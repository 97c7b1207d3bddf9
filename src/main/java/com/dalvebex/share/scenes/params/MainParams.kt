/*
 * Scene parameters that carry no data and point at MainActivity.
 */
package com.dalvebex.share.scenes.params

import com.dalvebex.share.scenes.main.MainActivity

class MainParams : SceneParams() {
    override val activityClass: Class<MainActivity> = MainActivity::class.java
}
