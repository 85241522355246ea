/*
 * Builds a footer bar with three weighted columns: a brand panel that shows either a name or a
 * logo, a centre column with weather, a news headline and its credit line, and a clock with date.
 * `configure` parses colours, font sizes and logo options from a JSON config and keeps that config
 * for later calls. `setLogo` and `updateBrand` switch the brand panel between logo and text.
 * `update` is meant to be called repeatedly with fresh footer data and the current time, and it
 * reads news settings from the config stored by `configure`.
 */
package online.lanvonor.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.min
import kotlin.math.round
import org.json.JSONObject

class ModernFooter(context: Context) : LinearLayout(context) {
    private var config = JSONObject()
    private var lastTitle = ""
    private var hasLogo = false

    private val brand = FrameLayout(context).apply { setPadding(dp(8), dp(4), dp(8), dp(4)); clipChildren=true }
    private val brandText = label(22).apply { gravity = Gravity.CENTER; maxLines = 2 }
    private val logo = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = "Logo do cliente" }
    private val center = LinearLayout(context).apply { orientation = VERTICAL; gravity = Gravity.CENTER_VERTICAL }
    private val weather = label(18).apply { maxLines = 1 }
    private val headline = label(24).apply { maxLines = 2; setTypeface(null, Typeface.BOLD) }
    private val credit = label(11).apply { maxLines = 1 }
    private val clockBox = LinearLayout(context).apply { orientation = VERTICAL; gravity = Gravity.CENTER }
    private val clock = label(38).apply { typeface = Typeface.MONOSPACE; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; maxLines = 1 }
    private val date = label(12).apply { gravity = Gravity.CENTER; maxLines = 1 }

    /**
     * Last applied colours; the gradient and text colours are rebuilt only when a newly parsed
     * colour differs from these.
     */
    private var currentBackground = Int.MIN_VALUE
    private var currentForeground = Int.MIN_VALUE

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(7), dp(14), dp(7))
        // Text and logo both fill the brand frame; `updateBrand` makes exactly one of them
        // visible.
        brand.addView(brandText, FrameLayout.LayoutParams(-1,-1)); brand.addView(logo, FrameLayout.LayoutParams(-1,-1))
        // Zero widths with weights 1.2 : 2.6 : 1.1 split the row, so the centre column gets about
        // 2.6/4.9 ≈ 53% of the width left after margins.
        addView(brand, LayoutParams(0, -1, 1.2f).apply { rightMargin = dp(14) })
        center.addView(weather); center.addView(headline); center.addView(credit)
        addView(center, LayoutParams(0, -1, 2.6f))
        clockBox.addView(clock); clockBox.addView(date)
        addView(clockBox, LayoutParams(0, -1, 1.1f).apply { leftMargin = dp(12) })
    }

    /**
     * Converts dp to pixels, truncating, e.g. 14 dp at density 2.0 gives 28 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun label(size: Int) = TextView(context).apply {
        textSize = size.toFloat(); setTextColor(Color.WHITE); includeFontPadding = false; ellipsize = TextUtils.TruncateAt.END
        setPadding(0, dp(1), 0, dp(1))
    }
    /**
     * Creates a new formatter per call, fixed to Brazilian Portuguese and the São Paulo time zone
     * whatever the device settings.
     */
    private fun format(now: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.forLanguageTag("pt-BR")).apply { timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }.format(Date(now))

    fun configure(value: JSONObject, name: String, heightPx: Int) {
        config = value
        brandText.text = value.optString("brandText").ifBlank { name }
        // Unparseable colour strings make `parseColor` throw, so the same default colours are used
        // instead.
        val background = try { Color.parseColor(value.optString("background", "#1d3229")) } catch (_: Throwable) { Color.rgb(29,50,41) }
        val foreground = try { Color.parseColor(value.optString("foreground", "#ffffff")) } catch (_: Throwable) { Color.WHITE }
        if (background != currentBackground || foreground != currentForeground) {
            // Gradient from the base colour to a 20% darker shade, with a translucent foreground border
            val gradient = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(background, Color.rgb((Color.red(background)*.80).toInt(), (Color.green(background)*.80).toInt(), (Color.blue(background)*.80).toInt())))
            // Keeps the foreground RGB and forces alpha to 0x33, e.g. white 0xFFFFFFFF becomes
            // 0x33FFFFFF.
            gradient.setStroke(dp(1), 0x33000000 or (foreground and 0xffffff))
            setBackground(gradient)
            listOf(brandText, weather, headline, credit, clock, date).forEach { it.setTextColor(foreground) }
            currentBackground = background; currentForeground = foreground
        }
        // Height in dp minus the 7+7 dp vertical padding, at least 40, e.g. 240 px at density 2.0
        // gives 120 − 14 = 106.
        val h = (heightPx / resources.displayMetrics.density - 14).coerceAtLeast(40f)
        val base = value.optInt("fontSize", 34).coerceIn(20, 54)
        // Each size is the smaller of a font-based and a height-based value; with base 34 and h
        // 106 the weather size is min(18.36, 23.32) = 18.36.
        weather.textSize = min(base * .54f, h * .22f)
        headline.textSize = min(base * .72f, h * .28f)
        credit.textSize = min(base * .32f, h * .13f)
        clock.textSize = min(base * 1.15f, h * .53f)
        date.textSize = min(base * .36f, h * .20f)
        brandText.textSize = min(base * .80f, h * .40f)
        // A config height of 12 or less limits the headline to one line; a missing height counts
        // as 14.
        headline.maxLines = if (value.optInt("height", 14) <= 12) 1 else 2
        // A percentage clamped to 80–160, so 200 becomes a scale of 1.6.
        val logoScale = (value.optInt("logoScale", 100).coerceIn(80,160) / 100f)
        logo.scaleX = logoScale; logo.scaleY = logoScale
        updateBrand()
    }

    private fun updateBrand() {
        // The light rounded panel appears only when a logo is set and `logoPanel` is not false.
        val useLogoPanel = hasLogo && config.optBoolean("logoPanel", true)
        brand.background = if (useLogoPanel) GradientDrawable().apply { setColor(Color.rgb(248,251,249)); cornerRadius=dp(10).toFloat() } else null
        logo.visibility = if (hasLogo) VISIBLE else GONE
        brandText.visibility = if (hasLogo) GONE else VISIBLE
    }

    /**
     * Passing null clears the image and brings back the brand text.
     */
    fun setLogo(bitmap: Bitmap?) { logo.setImageBitmap(bitmap); hasLogo = bitmap != null; updateBrand() }

    fun update(footer: JSONObject, now: Long, elapsed: Long, clockSynced: Boolean) {
        val settings = footer.optJSONObject("settings") ?: JSONObject()
        clockBox.visibility = if (settings.optBoolean("showClock", true)) VISIBLE else GONE
        // Without a synced clock, placeholders are shown instead of the device time.
        clock.text = if (clockSynced) format(now, "HH:mm:ss") else "—:—:—"
        date.text = if (clockSynced) format(now, "EEE, dd MMM").uppercase(Locale.forLanguageTag("pt-BR")) else "Sincronizando"

        val weatherInfo = footer.optJSONObject("weather")
        // A missing `fetchedAt` counts as 0, so the age is huge and the temperature is shown as
        // unavailable; a future timestamp gives a negative age, which is also rejected.
        val age = now - (weatherInfo?.optLong("fetchedAt") ?: 0)
        weather.visibility = if (settings.optBoolean("showTemperature")) VISIBLE else GONE
        val city = settings.optJSONObject("city")?.optString("name") ?: "Cidade não definida"
        // Weather data is shown only if it is less than an hour old
        weather.text = if (weatherInfo != null && !weatherInfo.isNull("temperature") && age in 0 until 3_600_000L) {
            // Data older than 15 minutes, or flagged stale, is marked as old.
            val staleTag = if (weatherInfo.optBoolean("stale") || age > 900_000) " · Dados antigos" else ""
            "$city  ·  ${round(weatherInfo.optDouble("temperature")).toInt()} °C$staleTag"
        } else "$city · Temperatura indisponível"

        // Rough estimate of how many characters fit into the headline area
        val maxCharacters = (headline.width / (headline.textSize * 0.55f) * headline.maxLines * 0.85f).toInt().coerceIn(24, 110)
        // Before layout the width is 0, so the budget clamps to 24; at 600 px width, 48 px text
        // and two lines it is 600/26.4·2·0.85 ≈ 38. A null story hides the headline and credit.
        val story = footerStory(footer.optJSONObject("news"), config.optBoolean("newsEnabled"), now, elapsed, config.optInt("newsSeconds", 12), maxCharacters)
        headline.visibility = if (story != null) VISIBLE else GONE
        credit.visibility = headline.visibility
        if (story != null) {
            // The page counter is added only when the story spans more than one page.
            credit.text = story.category.uppercase(Locale.forLanguageTag("pt-BR")) + " · " + story.source + (if (story.pages > 1) " · ${story.page}/${story.pages}" else "") + (if (story.stale) " · Dados antigos" else "")
            // The fade-in runs only when the title changes, so repeated updates with the same
            // story don't restart it.
            if (lastTitle != story.title) {
                lastTitle = story.title
                // Cancelling first stops a running animation from overriding the reset alpha and
                // offset.
                headline.animate().cancel(); headline.alpha = 0f; headline.translationY = dp(5).toFloat(); headline.text = story.title
                headline.animate().alpha(1f).translationY(0f).setDuration(350).start()
            }
        } else {
            // Clearing `lastTitle` makes the same story animate again when it returns.
            lastTitle = ""
            // Enlarges the weather line to use the free space, e.g. font size 34 gives 26.52; this
            // stays until the next `configure`.
            weather.textSize = (config.optInt("fontSize", 34) * .78f).coerceAtMost(34f)
        }
    }
}
