/*
 * FinPlayer calls createPlayer once on every loadSource.
 */
package com.syvonix.lib.applet.media.video.server

abstract class AbsFinMediaPlayerFactory<T : AbsFinMediaPlayer> {
    abstract fun createPlayer(): T
}
