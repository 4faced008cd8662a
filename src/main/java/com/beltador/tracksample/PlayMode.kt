/*
 * Lists the seven modes in which a tracking session can run.
 */
package com.beltador.tracksample

enum class PlayMode {
    Image,
    QR,
    Hybrid,
    MapRecording,
    MapReplay,
    Shape,
    CAD
}
