/*
 * Supplies MediaPlayer-backed players to the generic factory, building a new AndroidMediaPlayer on
 * every createPlayer call.
 */
package com.syvonix.lib.applet.media.video.server.android

import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayerFactory

class AndroidMediaPlayerFactory : AbsFinMediaPlayerFactory<AndroidMediaPlayer>() {

    override fun createPlayer(): AndroidMediaPlayer {
        return AndroidMediaPlayer()
    }
}
