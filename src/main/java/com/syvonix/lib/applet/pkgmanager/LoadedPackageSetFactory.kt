/*
 * Supplies a new, empty set for PackageManager's lazily created loaded-package names.
 */
package com.syvonix.lib.applet.pkgmanager

internal object LoadedPackageSetFactory : () -> HashSet<String> {
    override fun invoke(): HashSet<String> {
        return HashSet<String>()
    }
}
