/*
 * Runs the app against the test server with whatever sign-in state is stored, then prints every
 * node that shows non-blank text, one line per node.
 */
package app.braveren

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.braveren.Stand.start
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command (README), not part of the default test run: starts the stubs/ server, points
 * the app's server setting ("base", as the sign-in screen writes it) at it, launches MainActivity
 * under Robolectric and prints the texts of the first screen.
 */
@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // The base is stored before launch, so the app reaches this server from its first screen;
        // no token is set here.
        Stand.repo().setBase(Stand.server.base())
        compose.start()
        compose.waitForIdle()
        println("schedule server stand-in: ${Stand.server.base()} (invite code ${Stand.INVITE})")
        val texts = SemanticsMatcher("has text") {
            SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config
        }
        compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val config = node.config
            // Text holds a list and EditableText a single value; a node with Text "Sign in" and an
            // empty field prints "screen: Sign in", and a node with only blank texts prints
            // nothing.
            val shown = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                if (SemanticsProperties.EditableText in config) listOf(config[SemanticsProperties.EditableText].text) else emptyList()
            if (shown.any { it.isNotBlank() }) println("screen: " + shown.filter { it.isNotBlank() }.joinToString(" | "))
        }
    }
}
