/*
 * Turns M3U playlist text into a list of Channel objects, reading one line at a time. Each #EXTINF
 * or #EXTGRP line sets pending name, logo, id and group values. The next line that looks like a
 * stream address uses those values to build a channel, and then the values are cleared. The
 * private attribute helper pulls single key=value pairs out of an #EXTINF line.
 */
package com.example.smart7seven

object M3uParser {
    fun parse(content: String): List<Channel> {
        val channels = mutableListOf<Channel>()

        // A leading byte-order mark is dropped so that a first line such as #EXTINF still matches
        // startsWith, and CRLF or lone CR endings become \n before splitting.
        val cleanContent = content
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n")
            .replace("\r", "\n")

        val lines = cleanContent.lines()

        var currentName: String = ""
        var currentLogo: String = ""
        var currentTvgId: String = ""
        var currentGroup: String = ""

        for (rawLine in lines) {
            val line = rawLine.trim()

            if (line.isBlank()) continue

            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                // The display name is whatever follows the first comma. A line with no comma gives
                // an empty name, and the fallback further down fills it in.
                currentName = line.substringAfter(",", "").trim()
                currentLogo = attribute(line, "tvg-logo")
                currentTvgId = attribute(line, "tvg-id")
                // group-title takes priority and tvg-group is read only when it is blank. A later
                // #EXTGRP line overrides both.
                currentGroup = attribute(line, "group-title").ifBlank {
                    attribute(line, "tvg-group")
                }
                continue
            }

            if (line.startsWith("#EXTGRP:", ignoreCase = true)) {
                currentGroup = line.substringAfter(":", "").trim()
                continue
            }

            // Other directives such as #EXTM3U are ignored and leave the pending metadata
            // untouched.
            if (line.startsWith("#")) {
                continue
            }

            // Solo tomamos entradas que luzcan como stream.
            val looksLikeStream =
                line.contains("://") ||
                line.startsWith("udp@", ignoreCase = true)

            // Non-stream lines are skipped without clearing state, so metadata still carries over
            // to the next URL line.
            if (!looksLikeStream) {
                continue
            }

            // The number comes from the count built so far: if two channels exist, an unnamed
            // third entry becomes "Canal 3".
            val finalName: String = currentName.ifBlank {
                "Canal ${channels.size + 1}"
            }

            val finalGroup: String = currentGroup.ifBlank {
                "Sin categoría"
            }

            val finalStreamId: String = currentTvgId.ifBlank {
                // Without a tvg-id, the id is the line's hash read as unsigned, so it is never
                // negative. A hash of -1 gives "4294967295".
                line.hashCode().toUInt().toString()
            }

            channels.add(
                Channel(
                    finalName,
                    line,
                    currentLogo,
                    currentTvgId,
                    finalGroup,
                    finalStreamId,
                    finalGroup
                )
            )

            // Clearing here keeps one entry's metadata from reaching a later URL that has no
            // #EXTINF of its own.
            currentName = ""
            currentLogo = ""
            currentTvgId = ""
            currentGroup = ""
        }

        return channels
    }

    /**
     * The quoted form is tried first, and a blank quoted value reads as blank. Without quotes, the
     * value stops at whitespace or a comma. Returns empty when the key is absent.
     */
    private fun attribute(line: String, key: String): String {
        // Acepta:
        // key="valor"
        // key='valor'
        // y, si no hay comillas, key=valor
        val quotedRegex = Regex("(?i)\\b${Regex.escape(key)}\\s*=\\s*[\"']([^\"']*)[\"']")
        // The match ignores case and needs a word boundary before the key. A value stops at the
        // first quote of either kind, so tvg-logo="a.png" gives a.png.
        val quotedValue = quotedRegex.find(line)?.groupValues?.getOrNull(1)?.trim()

        if (quotedValue != null) {
            return quotedValue
        }

        val unquotedRegex = Regex("(?i)\\b${Regex.escape(key)}\\s*=\\s*([^\\s,]+)")
        // Example: tvg-id=abc,Name gives abc.
        return unquotedRegex.find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }
}
