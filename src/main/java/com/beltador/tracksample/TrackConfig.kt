/*
 * Holds one shared configuration object for a tracking sample: which play mode is active, which
 * target names to load and which asset folder they sit in. Callers get it through instance(), may
 * fill targetCAD or targetMap first, then call setup(mode), which copies the matching name list
 * into targets and the matching folder into targetDataPath.
 */
package com.beltador.tracksample

class TrackConfig {

    companion object {
        private var instance: TrackConfig? = null

        /**
         * Creates the object on first call; the second null check inside the lock stops two
         * threads that both saw null from each building one.
         */
        fun instance(): TrackConfig {
            if (instance == null) {
                synchronized(TrackConfig::class.java) {
                    if (instance == null) {
                        instance = TrackConfig()
                    }
                }
            }
            return instance!!
        }
    }

    // USER CONFIG
    var useFileSequence: Boolean = false
    var maxNumberOfCADTargets = 3
    val maxAmountOfMapTargets = 3
    var playMode: PlayMode = PlayMode.Image
    var targetCAD: Array<String>? = null
    var targetMap: Array<String>? = null

    // TARGET LISTS
    private var targetsImage: Array<String> = arrayOf(
        "TRACK_IMAGE_000",
        "TRACK_IMAGE_001"
    )
    private var targetsQR: Array<String> = arrayOf(
        "TRACK_QR_Code_000",
        "TRACK_QR_Code_001"
    )
    var targetsHybrid: Array<String> = arrayOf(
        "TRACK_IMAGE_000",
        "TRACK_IMAGE_001",
        "TRACK_QR_Code_000",
        "TRACK_QR_Code_001"
    )
    val targetMapRecording: Array<String> = arrayOf(
        "TRACK_IMAGE_000"
    )
    var mapRecordingTargetName: String = "TRACK_MAP"
    val targetsShape: Array<String> = arrayOf(
        "TRACK_SHAPE_Box",
        "TRACK_SHAPE_Cylinder",
        "TRACK_SHAPE_Plane",
    )

    // FILE PATHS
    val targetAssetPath: String = "trackAssets/"
    /**
     * Each folder is built from targetAssetPath, so this one is "trackAssets/trackTargets/".
     */
    val targetDataPathStandard: String = "${targetAssetPath}trackTargets/"
    val targetDataPathMap: String = "${targetAssetPath}mapTargets/"
    val targetDataPathShape: String = "${targetAssetPath}trackTargets/shapeTargets/"
    val targetDataPathCAD: String = "${targetAssetPath}trackTargets/cadTargets/"

    // CHOSEN TARGET LIST
    var targets: Array<String>? = arrayOf()
    var targetDataPath: String = ""
    var fileSequencePath: String = ""

    /**
     * For MapReplay and CAD, targets takes whatever targetMap or targetCAD holds at call time, so
     * it stays null unless they were set first, and reassigning them later has no effect until
     * setup runs again.
     */
    fun setup(mode: PlayMode) {
        this.playMode = mode
        targets = when (mode) {
            PlayMode.Image -> targetsImage
            PlayMode.QR -> targetsQR
            PlayMode.Hybrid -> targetsHybrid
            PlayMode.MapRecording -> targetMapRecording
            PlayMode.MapReplay -> targetMap
            PlayMode.Shape -> targetsShape
            PlayMode.CAD -> targetCAD
        }

        // Image, QR, Hybrid and MapRecording all use the standard folder; only MapReplay, Shape
        // and CAD get their own.
        targetDataPath = when (playMode) {
            PlayMode.Image -> targetDataPathStandard
            PlayMode.QR -> targetDataPathStandard
            PlayMode.Hybrid -> targetDataPathStandard
            PlayMode.MapRecording -> targetDataPathStandard
            PlayMode.MapReplay -> targetDataPathMap
            PlayMode.Shape -> targetDataPathShape
            PlayMode.CAD -> targetDataPathCAD
        }
    }
}
