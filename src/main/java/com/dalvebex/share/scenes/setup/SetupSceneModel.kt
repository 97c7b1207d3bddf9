/*
 * Holds the setup state that the controller and the scene share: current step, nickname, avatar,
 * both permission flags, and isUpdate, which chooses editing over first run.
 */
package com.dalvebex.share.scenes.setup

import com.dalvebex.share.scenes.SceneModel
import com.dalvebex.share.scenes.setup.holders.SetupLayoutState
import com.dalvebex.share.utils.ui.ProfileAvatar

class SetupSceneModel(var isUpdate: Boolean = false): SceneModel {
    var layoutState: SetupLayoutState = SetupLayoutState.NickName()
    var nickname: String = ""
    var avatar: ProfileAvatar = ProfileAvatar.NONE

    var locationEnabled = false
    var filesEnabled = false
}
