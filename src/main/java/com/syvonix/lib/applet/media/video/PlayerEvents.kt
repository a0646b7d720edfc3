package com.syvonix.lib.applet.media.video

/**
 * The events an IPlayer sends, each received through its Listener.
 */
object StateChangeEvent {
    interface Listener {
        fun onStateChanged(player: IPlayer, state: Int)
    }
}

object TimeUpdateEvent {
    interface Listener {
        fun onTimeUpdate(player: IPlayer, currentTime: Int, duration: Int)
    }
}

object FullScreenEvent {
    interface Listener {
        fun onFullScreenChanged(player: IPlayer, isFullScreen: Boolean)
    }
}

object CompletionEvent {
    interface Listener {
        fun onCompletion(player: IPlayer)
    }
}

object InfoEvent {
    interface Listener {
        /**
         * Returns whether the info was handled.
         */
        fun onInfo(player: IPlayer, what: Int, extra: Int): Boolean
    }
}

object BufferingEvent {
    interface Listener {
        fun onBufferingUpdate(player: IPlayer, percent: Int)
    }
}

object SeekCompleteEvent {
    interface Listener {
        fun onSeekComplete(player: IPlayer)
    }
}

object StartEvent {
    interface Listener {
        fun onStart(player: IPlayer)
    }
}

object ErrorEvent {
    interface Listener {
        /**
         * Returns whether the error was handled.
         */
        fun onError(player: IPlayer, what: Int, extra: Int): Boolean
    }
}
