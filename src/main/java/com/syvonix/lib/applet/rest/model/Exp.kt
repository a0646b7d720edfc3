package com.syvonix.lib.applet.rest.model

/**
 * Extra conditions of a gray-release query; none are sent yet.
 */
class Exp
