package com.dalvebex.share.scenes

/**
 * Marker type for scene models.
 */
interface SceneModel
