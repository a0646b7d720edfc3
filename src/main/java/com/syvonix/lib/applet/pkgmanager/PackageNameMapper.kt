/*
 * Gives a package's label for joinToString: its name, else its root, else an empty string.
 */
package com.syvonix.lib.applet.pkgmanager

import com.syvonix.lib.applet.rest.model.Package

internal object PackageNameMapper : (Package) -> CharSequence {
    override fun invoke(it: Package): CharSequence {
        return it.name ?: it.root ?: ""
    }
}
