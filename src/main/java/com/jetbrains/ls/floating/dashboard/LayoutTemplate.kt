/*
 * Renders the shared page layout for the license server dashboard. The head loads jQuery, the
 * Bootstrap stylesheet and scripts, and one more script. The body has a navbar, a central column
 * filled from the content placeholder, and a footer. The navbar shows the server ID and licensee
 * from Server, and the footer shows the build number from LSApplication and the last call-home
 * time from CallHome. All of these values are read each time a page renders, not cached in the
 * template.
 */
package com.jetbrains.ls.floating.dashboard

import com.jetbrains.ls.floating.LSApplication
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.floating.upstream.CallHome
import kara.Placeholder
import kara.Template
import kara.insert
import kara.link
import kotlin.html.HTML
import kotlin.html.HtmlBodyTag
import kotlin.html.a
import kotlin.html.body
import kotlin.html.bootstrap.Bootstrap
import kotlin.html.bootstrap.BootstrapJS
import kotlin.html.bootstrap.SausaJS
import kotlin.html.bootstrap.action
import kotlin.html.bootstrap.highlight
import kotlin.html.bootstrap.navbar
import kotlin.html.bootstrap.navbarPosition
import kotlin.html.bootstrap.pullRight
import kotlin.html.code
import kotlin.html.div
import kotlin.html.head
import kotlin.html.img
import kotlin.html.li
import kotlin.html.link
import kotlin.html.p
import kotlin.html.px
import kotlin.html.script
import kotlin.html.span
import kotlin.html.title
import kotlin.html.ul
import org.joda.time.format.DateTimeFormat

class LayoutTemplate : Template<HTML>() {
    /**
     * Callers fill this with the page-specific body; it is inserted into the col-sm-9 column
     * inside the footer-wrap container.
     */
    val content = Placeholder<HtmlBodyTag>()
    override fun HTML.render() {
        head {
            title { +"Acme License Server" }
            script(src = JQuery)
            link(href = Bootstrap)
            script(src = BootstrapJS)
            script(src = SausaJS)
        }
        body {
            style {
                // The padding leaves room above the page content for the navbar placed at the top.
                paddingTop = 85.px
            }
            navbar(navbarPosition.top) {
                div { addClass("container")
                    ul { addClass("nav navbar-nav navbar-right pull-right")
                        li { p {
                            style {
                                marginTop = 21.px
                            }
                            addClass("navbar-text")

                            // The ID label appears only once a server UID is known and is
                            // uppercased for display, so "ab12" shows as "AB12"; with an empty UID
                            // the paragraph stays empty.
                            if (Server.serverUID.isNotEmpty()) {
                                +"ID: "
                                code { +Server.serverUID.toUpperCase() }
                            }
                        }
                       }
                    }
                    div("navbar-header") {
                        a("navbar-brand") {
                            addClass("logo")
                            // The brand logo links back to the dashboard route.
                            href = Dashboard()
                            img {
                                style {
                                    marginTop = 2.px
                                }
                                height = 30
                                src = link("https://www.acme.example/company/docs/logo_acme.png")
                            }
                        }
                    }
                    div("collapse navbar-collapse navbar-menu-collapse") {
                        ul("nav navbar-nav") {
                            li {
                                span("lead navbar-text") {
                                    +"Floating License Server"
                                    // The " for <licensee>" suffix is added only when a licensee
                                    // is set; it links through serverJBALink() and opens in a new
                                    // tab.
                                    if (Server.licensee.isNotEmpty()) {
                                        +" for "
                                        a {
                                            +Server.licensee
                                            href = serverJBALink()
                                            target = "_blank"
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            div("footer-wrap") {
                div("container") {
                    div("row") {
                        // col-sm-9 gives the content nine of Bootstrap's twelve grid columns on
                        // small screens and wider.
                        div("col-sm-9") {
                            insert(content)
                        }
                    }
                }
                div("footer-push")
            }
            div("footer") {
                div("container") {
                    div {
                        pullRight()
                        +"Build ${LSApplication.build}"
                    }
                    // When no call home has happened yet, latestCommunication is null and the text
                    // reads "N/A"; otherwise Joda's short date-time style formats it.
                    p {
                        +"Latest connection to Acme at: ${CallHome.latestCommunication?.let { DateTimeFormat.shortDateTime().print(it) } ?: "N/A"}"
                        // The button links to the ForceCallHome route, which triggers a call home
                        // on request.
                        action(highlight.default_) {
                            href = ForceCallHome()
                            +"Force Now"
                        }
                    }
                }
            }
        }
    }
}
