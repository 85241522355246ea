/*
 * Draws a weather dashboard from a JSON object as a custom Android View, with all labels in
 * Brazilian Portuguese. The constructor and update supply the data and a reference time in epoch
 * milliseconds; update triggers a redraw. onDraw scales a fixed 1000x650 layout to the view and
 * defines local helpers for reading numbers, formatting, text, lines and icons. It then paints the
 * header, current conditions, a rotating hourly chart, up to five daily cards and a footer. Every
 * helper changes the one shared Paint, so each drawing step sets the color and style it needs.
 */
package online.lanvonor.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.View

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.round
import kotlin.math.sin

import org.json.JSONObject

/**
 * now is compared with weather.fetchedAt to decide whether the data is fresh enough to show.
 */
class WeatherCard(context: Context, private var data: JSONObject, private var now: Long) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val white = Color.rgb(242, 247, 255)
    private val muted = Color.rgb(169, 195, 213)
    private val gold = Color.rgb(255, 209, 102)

    /**
     * Replaces the data and reference time; invalidate schedules onDraw, which reads both again.
     */
    fun update(value: JSONObject, time: Long) {
        data = value
        now = time
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // Everything is laid out in a 1000x650 design space and scaled to the view.
        canvas.scale(width / 1000f, height / 650f)
        // Missing objects and keys both become NaN, so later code checks isFinite instead of null.
        fun n(source: JSONObject?, key: String) = source?.optDouble(key, Double.NaN) ?: Double.NaN
        // round ties go to the even integer: 22.5 gives "22°" and 23.5 gives "24°". Non-finite
        // values print "—".
        fun f(value: Double, suffix: String = "") = if (value.isFinite()) "${round(value).toInt()}$suffix" else "—"
        // Reads the value as epoch milliseconds in São Paulo time. Zero, negative and NaN values
        // print "—".
        fun d(value: Double, pattern: String) = if (value.isFinite() && value > 0) SimpleDateFormat(pattern, Locale.forLanguageTag("pt-BR")).apply { timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }.format(Date(value.toLong())) else "—"
        // The order of the branches matters: every code from 4 to 48 is "Neblina", 73 is "Neve",
        // 61 is "Chuva" and 1.5 is "Parcialmente nublado".
        fun label(code: Double) = when {
            !code.isFinite() -> "Condições do tempo"
            code == 0.0 -> "Céu limpo"
            code <= 2 -> "Parcialmente nublado"
            code == 3.0 -> "Nublado"
            code <= 48 -> "Neblina"
            code >= 95 -> "Trovoadas"
            code in 71.0..77.0 || code == 85.0 || code == 86.0 -> "Neve"
            else -> "Chuva"
        }

        // reset clears any shader or stroke style left by earlier drawing. Text is cut with an
        // ellipsis at maxWidth, measured in design units.
        fun text(value: String, x: Float, y: Float, size: Float, color: Int = white, bold: Boolean = false, maxWidth: Float = 1000f) {
            paint.reset()
            paint.isAntiAlias = true
            paint.color = color
            paint.textSize = size
            paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            canvas.drawText(
                TextUtils.ellipsize(value, TextPaint(paint), maxWidth, TextUtils.TruncateAt.END).toString(),
                x,
                y,
                paint
            )
        }

        // Puts the paint back to FILL afterwards but leaves color and stroke width changed.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float = 2f) {
            paint.color = color; paint.style = Paint.Style.STROKE; paint.strokeWidth = width; paint.strokeCap = Paint.Cap.ROUND
            canvas.drawLine(x1, y1, x2, y2, paint); paint.style = Paint.Style.FILL
        }

        // Icons are drawn in a 104x104 box scaled to the requested size.
        fun icon(code: Double, day: Boolean, x: Float, y: Float, size: Float) {
            // The translate and scale map the 104-unit icon box onto size units at (x, y).
            canvas.save(); canvas.translate(x, y); canvas.scale(size / 104f, size / 104f)
            // NaN is not 0.0, so it counts as cloudy. Codes 1 and 2 draw both the sun or moon and
            // the cloud.
            val cloudy = code != 0.0
            val sunny = code.isFinite() && code <= 2
            paint.shader = null
            paint.style = Paint.Style.FILL; if (sunny) {
                if (day) {
                    paint.color = gold
                    canvas.drawCircle(42f, 37f, 18f, paint)
                    // Eight rays at 45° steps run from radius 25 to 32 around the sun's center.
                    repeat(8) { i ->
                        val a = i * Math.PI / 4.0
                        line(
                            42f + (cos(a) * 25).toFloat(), 37f + (sin(a) * 25).toFloat(),
                            42f + (cos(a) * 32).toFloat(), 37f + (sin(a) * 32).toFloat(), gold, 4f
                        )
                    }
                } else {
                    paint.color = Color.rgb(191, 204, 255)
                    val moon = Path(); moon.moveTo(64f, 8f); moon.cubicTo(20f, 4f, 13f, 62f, 53f, 70f); moon.cubicTo(70f, 74f, 82f, 64f, 86f, 56f); moon.cubicTo(51f, 68f, 41f, 31f, 64f, 8f)
                    canvas.drawPath(moon, paint)
                }
            }
            if (cloudy) {
                // The cloud sways ±2 units on a sine of elapsed time, with a period of about 15.7
                // s. The nested save keeps this offset away from the marks drawn below it.
                canvas.save(); canvas.translate((sin(SystemClock.elapsedRealtime() / 2500.0) * 2).toFloat(), 0f)
                paint.color = Color.rgb(224, 235, 245); canvas.drawCircle(29f, 54f, 18f, paint); canvas.drawCircle(51f, 42f, 25f, paint); canvas.drawCircle(77f, 53f, 19f, paint); canvas.drawRoundRect(27f, 51f, 80f, 72f, 11f, 11f, paint); canvas.restore()
            }
            // Comparisons with NaN are false, so an unknown code adds no bolt, streaks or fog.
            // Snow codes in 71..77 get rain streaks.
            if (code >= 95) {
                paint.color = gold
                val bolt = Path(); bolt.moveTo(57f, 66f); bolt.lineTo(42f, 86f); bolt.lineTo(54f, 86f); bolt.lineTo(49f, 99f); bolt.lineTo(73f, 75f); bolt.lineTo(59f, 75f); bolt.close()
                canvas.drawPath(bolt, paint)
            } else if (code in 51.0..86.0) {
                repeat(3) { i -> line(33f + i * 20, 82f, 29f + i * 20, 91f, Color.rgb(104, 201, 255), 4f) }
            } else if (code in 45.0..48.0) {
                line(22f, 83f, 85f, 83f, muted, 4f); line(32f, 93f, 76f, 93f, muted, 4f)
            }
            canvas.restore()
        }

        // A diagonal background gradient; the shader is cleared right after so later fills use
        // plain colors.
        paint.shader = LinearGradient(
            0f,
            0f,
            1000f,
            650f,
            Color.rgb(32, 72, 97),
            Color.rgb(11, 25, 43),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, 1000f, 650f, paint)
        paint.shader = null
        val weather = data.optJSONObject("weather")
        val city = data.optJSONObject("city")
        // A missing fetchedAt counts as 0, so age equals now and the data is far too old to use.
        val age = now - (weather?.optLong("fetchedAt") ?: 0L)
        // Usable means a finite temperature fetched between one minute in the future and just
        // under an hour ago. Data fetched exactly 60 minutes ago is rejected.
        val usable = n(weather, "temperature").isFinite() && age in -60_000L until 3_600_000L
        text("PREVISÃO DO TEMPO", 36f, 35f, 14f, Color.rgb(139, 216, 220), true)
        // A city object without a name yields an empty string, not the fallback text.
        val placeName = city?.optString("name") ?: "Cidade não configurada"
        val region = city?.optString("region")?.takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty()
        text("$placeName$region", 36f, 77f, 35f, white, true, maxWidth = 700f)
        text(if (usable) "Atualizado ${d(n(weather, "fetchedAt"), "HH:mm")}" else "Aguardando atualização", 767f, 72f, 14f, muted, maxWidth = 210f)
        if (!usable) {
            text("Previsão temporariamente indisponível", 36f, 300f, 36f, white, maxWidth = 930f)
            text("Conecte à internet para atualizar o tempo na cidade.", 36f, 345f, 23f, muted, maxWidth = 930f)
            // Restores the canvas saved at the start before the early return.
            canvas.restore(); return
        }
        // today is the first daily entry and may be null; n turns its missing fields into NaN.
        val today = weather?.optJSONArray("daily")?.optJSONObject(0); val code = n(weather, "code")
        icon(code, weather?.optBoolean("isDay", true) ?: true, 28f, 105f, 133f)
        text(f(n(weather, "temperature"), "°"), 170f, 215f, 100f, white, true, 220f)
        text(label(code), 390f, 150f, 25f, white, maxWidth = 305f)
        text("Sensação de ${f(n(weather, "feelsLike"), " °C")}", 390f, 184f, 18f, muted)
        text(
            "Máx. ${f(n(today, "maximum"), "°")} / Mín. ${f(n(today, "minimum"), "°")}",
            390f,
            217f,
            18f,
            gold
        )

        // Draws the caption and, 27 units below it, the bold value clipped at 140 units.
        fun fact(label: String, value: String, x: Float, y: Float) {
            text(label, x, y, 14f, muted); text(value, x, y + 27f, 21f, white, true, 140f)
        }
        fact("Chuva hoje", f(n(today, "rainChance"), "%"), 712f, 133f)
        fact("Umidade", f(n(weather, "humidity"), "%"), 860f, 133f)
        fact("Vento", f(n(weather, "wind"), " km/h"), 712f, 202f)
        fact("Índice UV", f(n(today, "uv")), 860f, 202f)
        line(36f, 264f, 964f, 264f, Color.argb(30, 255, 255, 255), 1f)

        // The charted metric rotates every 8 seconds.
        val metric = (SystemClock.elapsedRealtime() / 8000 % 3).toInt()
        val keys = arrayOf("temperature", "rainChance", "wind")
        val units = arrayOf("°", "%", " km/h")
        val names = arrayOf("Temperatura", "Chuva", "Vento")
        // The selected tab is white with a gold underline; the others are muted.
        repeat(3) { i ->
            val x = 36f + i * 145; text(names[i], x, 297f, 17f, if (i == metric) white else muted); if (i == metric) line(
                x,
                307f,
                x + 110,
                307f,
                gold,
                3f
            )
        }
        text("Próximas 24 horas", 782f, 297f, 14f, muted)
        // Every third hourly entry, at most 8 points.
        val hourly = weather?.optJSONArray("hourly"); val indices = (0 until (hourly?.length() ?: 0)).filter { it % 3 == 0 }.take(8)
        // Missing hourly objects are dropped. Only finite values are used to set the chart scale.
        val points = indices.mapNotNull { hourly?.optJSONObject(it) }; val values = points.map { n(it, keys[metric]) }.filter(Double::isFinite)
        // Temperature runs from 3 below the lowest value, rain from 0 to 100, wind from 0. The top
        // is at least minimum+10, so the range is never zero. Example: temperatures 18–27 give a
        // scale of 15 to 30.
        val minimum = if (metric == 0) (values.minOrNull() ?: 0.0) - 3 else 0.0; val maximum = if (metric == 1) 100.0 else max(
            minimum + 10,
            (values.maxOrNull() ?: 0.0) + 3
        )
        val path = Path(); var started = false
        points.forEachIndexed { i, point ->
            val x = 45f + i * 910f / max(1, points.size - 1); val value = n(point, keys[metric])
            if (value.isFinite()) {
                // minimum maps to y=415 and maximum to 341. For example, 27 on a 15–30 scale gives
                // 415−12/15·74 = 355.8.
                val y = (415.0 - (value - minimum) / (maximum - minimum) * 74.0).toFloat()
                // The path starts at the first finite value. Missing values are skipped, so the
                // line joins across the gap.
                if (!started) {
                    path.moveTo(x, y); started = true
                } else path.lineTo(x, y)
                text(f(value, units[metric]), x - 22, y - 12, 15f, white, maxWidth = 95f)
            }
            // The hour label is drawn even when that point's value is missing.
            text(d(n(point, "at"), "HH:mm"), x - 22, 456f, 14f, muted)
        }
        paint.color = gold; paint.strokeWidth = 3f; paint.style = Paint.Style.STROKE; canvas.drawPath(path, paint); paint.style =
            Paint.Style.FILL
        // The message appears only when there are no hourly objects. Objects holding only NaN
        // values give an empty chart and no message.
        if (points.isEmpty()) text("Previsão por hora indisponível", 300f, 385f, 22f, muted)

        val daily = weather?.optJSONArray("daily")
        // Draws up to five cards, 187 units apart.
        for (i in 0 until minOf(5, daily?.length() ?: 0)) {
            val item = daily?.optJSONObject(i)
            val x = 36f + i * 187
            paint.color = Color.argb(if (i == 0) 30 else 15, 255, 255, 255)
            // Daily icons always use the daytime form.
            canvas.drawRoundRect(x, 480f, x + 177, 606f, 10f, 10f, paint); text(
                if (i == 0) "Hoje" else d(n(item, "at"), "EEE"),
                x + 60,
                501f,
                17f
            ); icon(n(item, "code"), true, x + 57, 505f, 58f)
            text("${f(n(item, "maximum"), "°")} / ${f(n(item, "minimum"), "°")}", x + 45, 578f, 19f, bold = true)
            text("${f(n(item, "rainChance"), "%")} chuva", x + 48, 598f, 14f, muted)
        }
        text(
            "Nascer do sol ${d(n(today, "sunrise"), "HH:mm")} · Pôr do sol ${d(n(today, "sunset"), "HH:mm")}",
            36f,
            635f,
            13f,
            muted,
            maxWidth = 575f
        )
        // Shows "Dados antigos" when the data is flagged stale or is more than 15 minutes old.
        // Otherwise it shows the fetch date and time.
        text(
            "Open-Meteo · ${if ((weather?.optBoolean("stale") == true) || age > 15 * 60_000) "Dados antigos" else d(n(weather, "fetchedAt"), "dd/MM HH:mm")}",
            712f,
            635f,
            13f,
            muted,
            maxWidth = 260f
        )
        // Set only when the data is usable, because the unusable case returns earlier.
        contentDescription = "Previsão do tempo em $placeName, ${f(n(weather, "temperature"), " graus")}, ${label(code)}"
        canvas.restore()
    }
}
