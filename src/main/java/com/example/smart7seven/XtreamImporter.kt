/*
 * Declares a singleton object that has no members.
 */
package com.example.smart7seven

object XtreamImporter
