/*
 * Stand-in for the AppUpdater library's UpdateFrom (no registry here serves the library): only the
 * source that the app calls.
 */
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    XML
}
