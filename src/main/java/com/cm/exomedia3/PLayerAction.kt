/*
 * The kinds of input that FullscreenActivity records in its pLayerAction field.
 */
package com.cm.exomedia3

enum class PLayerAction {
    DIRECTION,
    ENTER,
    FULLSCREEN,
    NONE
}
