/*
 * Looks up a string resource by its name at runtime through the composition's current context.
 */
package com.talvavex.vectrexmastery

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** The string resource named [key]. */
@Composable
fun i18n(key: String): String {
    val context = LocalContext.current
    return context.getString(context.resources.getIdentifier(key, "string", context.packageName))
}
