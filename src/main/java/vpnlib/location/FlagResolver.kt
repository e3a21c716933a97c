/*
 * Maps backend country codes to flag drawables and display names. The flag lookup lowercases the
 * code first, so "US" and "us" get the same flag, and an unknown code gets the default flag.
 */
package vpnlib.location

import android.content.Context
import androidx.annotation.DrawableRes
import com.norroro.shield.wifi.R
import java.util.Locale

/**
 * Flag drawables and display names for the country codes the backend serves. "00" is the
 * automatic choice.
 */
object FlagResolver {

    private val flags: Map<String, Int> = mapOf(
        "00" to R.drawable.flag_auto_select_line,
        "us" to R.drawable.flag_us,
        "gb" to R.drawable.flag_gb,
        "de" to R.drawable.flag_de,
        "fr" to R.drawable.flag_fr,
        "nl" to R.drawable.flag_nl,
        "jp" to R.drawable.flag_jp,
        "sg" to R.drawable.flag_sg,
        "kr" to R.drawable.flag_kr,
        "ca" to R.drawable.flag_ca,
        "in" to R.drawable.flag_in,
        "au" to R.drawable.flag_au
    )

    @DrawableRes
    fun flagRes(code: String): Int {
        // Locale.ROOT avoids locale-specific case rules, e.g. "IN" still becomes "in" when the
        // default locale is Turkish.
        return flags[code.lowercase(Locale.ROOT)] ?: R.drawable.flag_default
    }

    fun countryName(ctx: Context, code: String?): String {
        // Null, blank or the auto code get the auto label instead of a country name.
        if (code.isNullOrBlank() || code == "00") {
            return ctx.getString(R.string.main_node_auto_offline)
        }
        // The name is in the device's default language, e.g. "de" gives "Germany" under English.
        return Locale("", code).displayCountry
    }
}
