/*
 * Holds the app's fixed catalog of reading color themes and the lookups over it. Each entry is
 * built by createTheme, which turns one line of twelve hex colors into a ReadingTheme by position.
 * At first access the Themes object builds ALL, then indexes it by id into byId, which get reads.
 * The grouped function regroups ALL by tier using GROUP_ORDER, and the file also adds a luminance
 * helper on Color.
 */
package com.obvinor.ui

import androidx.compose.ui.graphics.Color

/**
 * A singleton whose properties are set once, in declaration order, on first access. ALL must
 * therefore be built before byId indexes it. Any bad hex line in ALL throws during that setup, so
 * the first call into Themes fails rather than yielding a partial list.
 */
object Themes {

    /**
     * Every theme, ordered by tier (Dark → In-between → Light) and, within each tier,
     * by Overall score (best first).
     */
    val ALL: List<ReadingTheme> = listOf(

        // ── DARK ─────────────────────────────────────────────────────────────

        // OVERALL 91.5 · Dark
        createTheme(
            id = "gruvbox-retro-dark",
            name = "Gruvbox Retro Dark",
            group = "Dark",
            overall = 91.5,
            hexes = "#1d2021 #dfaf87 #928374 #282828 #3c3836 #fbf1c7 #fabd2f #1d2021 #83a598 #fe8019 #b8bb26 #fb4934",
        ),

        // OVERALL 89.0 · Dark
        createTheme(
            id = "nord-polar",
            name = "Nord Polar",
            group = "Dark",
            overall = 89.0,
            hexes = "#2e3440 #d8dee9 #7f8999 #3b4252 #434c5e #eceff4 #88c0d0 #2e3440 #81a1c1 #d18a74 #a3be8c #cf888f",
        ),

        // OVERALL 86.5 · Dark
        createTheme(
            id = "deep-slate-charcoal",
            name = "Deep Slate Charcoal",
            group = "Dark",
            overall = 86.5,
            hexes = "#121314 #cbcbcb #737578 #1e2022 #2d3033 #f1f3f5 #90e0ef #121314 #56b4e9 #e69f00 #009e73 #cc79a7",
        ),

        // OVERALL 85.0 · Dark
        createTheme(
            id = "solarized-dark",
            name = "Solarized Dark",
            group = "Dark",
            overall = 85.0,
            hexes = "#002b36 #a8b4b5 #6a7e84 #073642 #0a3a44 #fdf6e3 #b58900 #002b36 #3694d5 #d67147 #859900 #e56462",
        ),

        // OVERALL 84.0 · Dark
        createTheme(
            id = "nord-dusk",
            name = "Nord Dusk",
            group = "Dark",
            overall = 84.0,
            hexes = "#2E3440 #D8DEE9 #9AA5B1 #3B4252 #4C566A #ECEFF4 #D1C1A3 #2E3440 #6FA8DC #D89A4E #63B08B #D26B5B",
        ),

        // OVERALL 79.0 · Dark
        createTheme(
            id = "dracula-muted",
            name = "Dracula Muted",
            group = "Dark",
            overall = 79.0,
            hexes = "#282A36 #D2D5DD #98A0B2 #343746 #505872 #F4F5F1 #CFBF97 #282A36 #6FA8DC #D89A4E #63B08B #D26B5B",
        ),

        // OVERALL 78.0 · Dark
        createTheme(
            id = "one-dark-slate",
            name = "One Dark Slate",
            group = "Dark",
            overall = 78.0,
            hexes = "#282C34 #D2D6DE #97A0AE #353B45 #4B5363 #F2F4F8 #C8B998 #282C34 #6FA8DC #D89A4E #63B08B #D26B5B",
        ),

        // OVERALL 76.0 · Dark
        createTheme(
            id = "night-blue-harbor",
            name = "Night Blue Harbor",
            group = "Dark",
            overall = 76.0,
            hexes = "#15202B #BFC9D5 #8798AA #203040 #31485D #EAF0F6 #B2A37D #15202B #6FA8DC #D89A4E #63B08B #D26B5B",
        ),

        // ── IN-BETWEEN ───────────────────────────────────────────────────────

        // OVERALL 90.5 · In-between
        createTheme(
            id = "kindle-sepia",
            name = "Kindle Sepia",
            group = "In-between",
            overall = 90.5,
            hexes = "#f5ecd7 #433422 #7e6d53 #ede1c5 #dfd1b2 #22170d #433422 #f5ecd7 #1e5fa8 #9a4e10 #1a6b3a #8b1f1f",
        ),

        // OVERALL 89.0 · In-between
        createTheme(
            id = "sepia-reader",
            name = "Sepia Reader",
            group = "In-between",
            overall = 89.0,
            hexes = "#F4ECD8 #4A3B2F #7B6857 #EDE1C7 #DDD1B8 #43362B #74635A #FFFDF8 #2F6FB3 #B06F12 #2E8B73 #C2543F",
        ),

        // OVERALL 88.5 · In-between
        createTheme(
            id = "e-paper-slate-gray",
            name = "E-Paper Slate Gray",
            group = "In-between",
            overall = 88.5,
            hexes = "#e2e5e8 #26292e #5b6068 #d4d8dd #c5cbd2 #0f1114 #26292e #e2e5e8 #56b4e9 #e69f00 #f0e442 #d55e00",
        ),

        // OVERALL 88.0 · In-between
        createTheme(
            id = "solarized-warm-paper",
            name = "Solarized Warm Paper",
            group = "In-between",
            overall = 88.0,
            hexes = "#fdf6e3 #46575c #778688 #eee8d5 #dfd5be #073642 #23867e #000c10 #2076b2 #c44815 #687800 #d5302e",
        ),

        // OVERALL 86.0 · In-between
        createTheme(
            id = "twilight-taupe",
            name = "Twilight Taupe",
            group = "In-between",
            overall = 86.0,
            hexes = "#211D1A #CCC2B5 #988A7C #2B2622 #4A413A #F3EEE5 #AC9B82 #211D1A #6FA8DC #D89A4E #63B08B #D26B5B",
        ),

        // OVERALL 84.0 · In-between
        createTheme(
            id = "gruvbox-warm",
            name = "Gruvbox Warm",
            group = "In-between",
            overall = 84.0,
            hexes = "#282828 #D8CCAE #A89984 #3C3836 #504945 #F3E9D2 #B7A57F #282828 #6FA8DC #D89A4E #63B08B #D26B5B",
        ),

        // OVERALL 84.0 · In-between
        createTheme(
            id = "night-blue",
            name = "Night Blue",
            group = "In-between",
            overall = 84.0,
            hexes = "#0c1524 #cad5e3 #647791 #16253b #1d3251 #ffffff #f59e0b #0c1524 #3b82f6 #ea580c #10b981 #ef4444",
        ),

        // OVERALL 82.0 · In-between
        createTheme(
            id = "solarized-light-reader",
            name = "Solarized Light Reader",
            group = "In-between",
            overall = 82.0,
            hexes = "#FDF6E3 #44575D #7B8B8C #F5EFD9 #EEE8D5 #4F666D #5F747B #FFFFFF #2F6FB3 #B06F12 #2E8B73 #C2543F",
        ),

        // OVERALL 80.0 · In-between
        createTheme(
            id = "solarized-dark-reader",
            name = "Solarized Dark Reader",
            group = "In-between",
            overall = 80.0,
            hexes = "#002B36 #ADB9B9 #7F9195 #073642 #17424D #E6E8DA #BBAA84 #002B36 #6FA8DC #D89A4E #63B08B #D26B5B",
        ),

        // ── LIGHT ────────────────────────────────────────────────────────────

        // OVERALL 97.0 · Light
        createTheme(
            id = "chatgpt-mobile",
            name = "ChatGPT Mobile",
            group = "Light",
            overall = 97.0,
            hexes = "#FBFDFF #1E2A3A #8B96A3 #F3F6FA #E9F3FF #17324A #E9F3FF #17324A #CFE6FF #D9E9F7 #E9F3FF #BFD7EF",
        ),

        // OVERALL 96.0 · Light
        createTheme(
            id = "claude-mobile",
            name = "Claude Mobile",
            group = "Light",
            overall = 96.0,
            hexes = "#EEF2F8 #30343C #747B87 #E6EBF3 #E3BBB0 #30343C #DEE7F6 #30343C #A45A64 #607758 #D68A78 #9A4F58",
        ),

        // OVERALL 88.0 · Light
        createTheme(
            id = "quiet-paper",
            name = "Quiet Paper",
            group = "Light",
            overall = 88.0,
            hexes = "#F4F1E8 #4A433B #766B60 #ECE6D8 #E3DDD0 #4A433B #6B7285 #FFFFFF #2F6FB3 #B06F12 #2E8B73 #C2543F",
        ),

        // OVERALL 85.0 · Light
        createTheme(
            id = "github-paper",
            name = "GitHub Paper",
            group = "Light",
            overall = 85.0,
            hexes = "#F6F8FA #404A55 #66707B #EEF2F8 #E2E8F4 #404A55 #5F6B85 #FFFFFF #2F6FB3 #B06F12 #2E8B73 #C2543F",
        ),

        // OVERALL 83.0 · Light
        createTheme(
            id = "gruvbox-warm-light",
            name = "Gruvbox Warm Light",
            group = "Light",
            overall = 83.0,
            hexes = "#fbf1c7 #282828 #7c6f64 #f2e5bc #ebdcb2 #282828 #076678 #fbf1c7 #076678 #af3a03 #75700e #9d0006",
        ),

        // OVERALL 83.0 · Light
        createTheme(
            id = "daylight-soft",
            name = "Daylight Soft",
            group = "Light",
            overall = 83.0,
            hexes = "#FAFBFC #404A55 #69737E #F0F3F6 #E7EAF0 #404A55 #6D7486 #FFFFFF #2F6FB3 #B06F12 #2E8B73 #C2543F",
        ),

        // OVERALL 80.5 · Light
        createTheme(
            id = "notion-cozy-light",
            name = "Notion Cozy Light",
            group = "Light",
            overall = 80.5,
            hexes = "#f9f9fb #1f2022 #656a73 #f1f1f4 #e2e4e9 #0f1011 #0056b3 #ffffff #0056b3 #c2410c #15803d #b91c1c",
        ),

        // OVERALL 77.0 · Light
        createTheme(
            id = "nord-snow",
            name = "Nord Snow",
            group = "Light",
            overall = 77.0,
            hexes = "#eceff4 #2e3440 #5e80ab #e5e9f0 #d8dee9 #2e3440 #2e3440 #eceff4 #3b4252 #946050 #617153 #a6545c",
        ),

        // OVERALL 73.5 · Light
        createTheme(
            id = "github-light-touch",
            name = "GitHub Light Touch",
            group = "Light",
            overall = 73.5,
            hexes = "#f6f8fa #24292f #57606a #eaeef2 #ddf4ff #0969da #0969da #ffffff #648fff #fe6100 #ffb000 #dc267f",
        ),
    )

    /** Default to Claude Mobile. */
    const val DEFAULT_ID = "claude-mobile"

    /** Lookup by id; falls back to [DEFAULT_ID] if not found. */
    fun get(id: String): ReadingTheme = byId[id] ?: byId.getValue(DEFAULT_ID)

    /** Themes grouped by tier, best Overall first within each group. */
    fun grouped(): List<Pair<String, List<ReadingTheme>>> =
        GROUP_ORDER.map { g -> g to ALL.filter { it.group == g }.sortedByDescending { it.overall } }

    /**
     * Built from ALL once, in a single pass. If two entries ever shared an id, associateBy would
     * keep the later one and the earlier would become unreachable through get. It is also what
     * lets get fall back: when an unknown or stale stored id misses, it resolves DEFAULT_ID
     * instead, and getValue would throw only if DEFAULT_ID itself were missing from ALL. In
     * grouped, a theme whose group string is not one of the three tiers is left out entirely. Ties
     * keep their ALL order because sortedByDescending is stable, so gruvbox-warm stays ahead of
     * night-blue at 84.0.
     */
    private val byId: Map<String, ReadingTheme> = ALL.associateBy { it.id }

    /** Order of the tiers used by [grouped]. */
    val GROUP_ORDER: List<String> = listOf("Dark", "In-between", "Light")
}

/**
 * A weighted sum of the stored red, green and blue channels, each in 0 to 1. The weights add to 1,
 * so the result also stays in 0 to 1: white gives 1.0 and pure green gives 0.7152. It applies the
 * weights straight to the channel values as stored, and alpha is ignored.
 */
internal fun Color.luminance(): Float = 0.2126f * red + 0.7152f * green + 0.0722f * blue

/** Parse a 12-hex line (with `#` optional) into a fully-armed [ReadingTheme]. */
internal fun createTheme(
    id: String,
    name: String,
    group: String,
    overall: Double,
    hexes: String,
): ReadingTheme {
    // Each space-separated token has its optional # stripped and "ff" prepended, then is read as a
    // base-16 Long and handed to Color as packed ARGB. For example, "#1d2021" becomes "ff1d2021",
    // which is 0xFF1D2021: a fully opaque dark gray. Hex case does not matter, which is why the
    // catalog can mix upper and lower case. Each token must be exactly six hex digits for the
    // prepended alpha to land in the top byte. The string is split on single spaces only, so a
    // tab, newline or other non-hex character inside a token makes toLong throw
    // NumberFormatException before the count check runs.
    val c = hexes.trim().split(" ").map { Color(("ff" + it.removePrefix("#")).toLong(16)) }
    // Every theme needs all twelve roles. A line with too few or too many tokens fails here with
    // IllegalArgumentException naming the theme id, instead of failing later with an index error
    // or quietly dropping extra colors. Because ALL is built while the Themes object initializes,
    // this failure surfaces the first time Themes is touched.
    require(c.size == 12) { "$id needs 12 colors, got ${c.size}" }
    // Positions are fixed from paneBg at 0 to catNever at 11, so reordering a hexes string
    // silently swaps roles.
    return ReadingTheme(
        id = id,
        name = name,
        group = group,
        overall = overall,
        paneBg = c[0],
        text = c[1],
        textDim = c[2],
        hoverBg = c[3],
        activeSentBg = c[4],
        activeSentText = c[5],
        activeWordBg = c[6],
        activeWordText = c[7],
        catNote = c[8],
        catRule = c[9],
        catKey = c[10],
        catNever = c[11],
    )
}
