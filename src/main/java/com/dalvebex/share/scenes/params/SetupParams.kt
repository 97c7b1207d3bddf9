/*
 * Parameters for SetupActivity, with an isUpdate flag that defaults to false.
 */
package com.dalvebex.share.scenes.params

import com.dalvebex.share.scenes.setup.SetupActivity

class SetupParams(
        val isUpdate: Boolean = false
) : SceneParams() {
    override val activityClass: Class<SetupActivity> = SetupActivity::class.java
}
