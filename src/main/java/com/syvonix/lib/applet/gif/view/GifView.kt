/*
 * Contract for a view that loads GIF bytes, controls playback and reports its dimensions.
 */
package com.syvonix.lib.applet.gif.view

interface GifView {
    fun setGif(data: ByteArray)

    fun startGif()

    fun stopGif()

    fun getGifWidth(): Int

    fun getGifHeight(): Int
}
