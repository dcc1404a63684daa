/*
 * Builds a context whose resources follow a chosen locale and keeps the rest of the base context's
 * configuration.
 */
package pt.aldalor.utad_innovation._libraries

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * A context whose resources are in the given language.
 */
class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {

    companion object {
        fun wrap(context: Context, newLocale: Locale): ContextWrapper {
            // Works on a copy, so the base context's own configuration is left unchanged.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(newLocale)
            return ContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
