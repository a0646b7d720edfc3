package com.syvonix.lib.applet.gif.view

interface GifView
