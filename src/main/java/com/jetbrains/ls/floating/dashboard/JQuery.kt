/*
 * Serves the embedded jquery.js resource as text/javascript at /resources/jquery.js.
 */
package com.jetbrains.ls.floating.dashboard

import kara.EmbeddedResource
import kara.Get

@Get("/resources/jquery.js")
object JQuery : EmbeddedResource("text/javascript", "resources/jquery.js")
